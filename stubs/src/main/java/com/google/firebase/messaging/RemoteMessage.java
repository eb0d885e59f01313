/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which can't reach FCM here (no Google services config): only the members the app calls, plus a
 * Builder that can also set the notification part, so a run or a test can hand the app a message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
  static final String NOTIFICATION_TITLE = "gcm.notification.title";
  static final String NOTIFICATION_BODY = "gcm.notification.body";

  private final Bundle bundle;

  /** Like FCM's: keys "gcm.notification.title" / "gcm.notification.body" are the notification part. */
  public RemoteMessage(@NonNull Bundle bundle) {
    this.bundle = new Bundle(bundle);
  }

  /** The data part: every string value except the notification keys. */
  @NonNull
  public Map<String, String> getData() {
    Map<String, String> data = new LinkedHashMap<>();
    for (String key : bundle.keySet()) {
      if (key.startsWith("gcm.") || key.startsWith("google.")) continue;
      Object value = bundle.get(key);
      if (value instanceof String) data.put(key, (String) value);
    }
    return Collections.unmodifiableMap(data);
  }

  @Nullable
  public Notification getNotification() {
    if (!bundle.containsKey(NOTIFICATION_TITLE) && !bundle.containsKey(NOTIFICATION_BODY)) return null;
    return new Notification(bundle.getString(NOTIFICATION_TITLE), bundle.getString(NOTIFICATION_BODY));
  }

  @NonNull
  @Override
  public String toString() {
    return "RemoteMessage(data=" + getData() + ", notification=" + getNotification() + ")";
  }

  public static class Notification {
    private final String title;
    private final String body;

    Notification(@Nullable String title, @Nullable String body) {
      this.title = title;
      this.body = body;
    }

    @Nullable
    public String getTitle() {
      return title;
    }

    @Nullable
    public String getBody() {
      return body;
    }

    @NonNull
    @Override
    public String toString() {
      return "Notification(" + title + ", " + body + ")";
    }
  }

  public static class Builder {
    private final Bundle bundle = new Bundle();

    public Builder(@NonNull String to) {
      bundle.putString("google.to", to);
    }

    @NonNull
    public Builder addData(@NonNull String key, @Nullable String value) {
      bundle.putString(key, value);
      return this;
    }

    @NonNull
    public Builder setData(@NonNull Map<String, String> data) {
      for (Map.Entry<String, String> entry : data.entrySet()) addData(entry.getKey(), entry.getValue());
      return this;
    }

    /** Not in FCM's builder (servers send the notification part): sets it for a delivered message. */
    @NonNull
    public Builder setNotification(@Nullable String title, @Nullable String body) {
      if (title != null) bundle.putString(NOTIFICATION_TITLE, title);
      if (body != null) bundle.putString(NOTIFICATION_BODY, body);
      return this;
    }

    @NonNull
    public RemoteMessage build() {
      return new RemoteMessage(bundle);
    }
  }
}
