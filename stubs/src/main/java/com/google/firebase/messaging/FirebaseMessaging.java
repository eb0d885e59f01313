/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * which needs a Google services config and FCM's servers: getToken() answers with a token made on
 * this device (kept for the process, or set by a run), and deliver() hands a message to the app's
 * FirebaseMessagingService the way FCM would.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
  public static final String INTENT_ACTION = "com.google.firebase.MESSAGING_EVENT";

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private String token = "stand-in-" + UUID.randomUUID();

  @NonNull
  public static synchronized FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  @NonNull
  public synchronized Task<String> getToken() {
    return Tasks.forResult(token);
  }

  @NonNull
  public synchronized Task<Void> deleteToken() {
    token = "stand-in-" + UUID.randomUUID();
    return Tasks.forResult(null);
  }

  /** For a run: the token getToken() answers from now on. */
  public synchronized void setToken(@NonNull String token) {
    this.token = token;
  }

  /**
   * Hands the message to the service the app's manifest registers for
   * "com.google.firebase.MESSAGING_EVENT", on the calling thread; false when there is none.
   */
  public static boolean deliver(@NonNull Context context, @NonNull RemoteMessage message) {
    Intent intent = new Intent(INTENT_ACTION).setPackage(context.getPackageName());
    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    if (services.isEmpty()) return false;
    try {
      Class<?> serviceClass = Class.forName(services.get(0).serviceInfo.name);
      FirebaseMessagingService service =
          (FirebaseMessagingService) serviceClass.getDeclaredConstructor().newInstance();
      service.deliver(context.getApplicationContext(), message);
      return true;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Can't start " + services.get(0).serviceInfo.name, e);
    }
  }
}
