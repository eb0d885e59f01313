/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging):
 * the app subclasses it to get messages and new tokens; FirebaseMessaging.deliver() (the stand-in's
 * way in for a message) calls it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class FirebaseMessagingService extends Service {
  public void onMessageReceived(@NonNull RemoteMessage message) {}

  public void onNewToken(@NonNull String token) {}

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  void deliver(@NonNull Context context, @NonNull RemoteMessage message) {
    attachBaseContext(context);
    onCreate();
    try {
      onMessageReceived(message);
    } finally {
      onDestroy();
    }
  }
}
