/*
 * Stand-in for the Parse.ly Android SDK's ParselyTracker (no served version has these calls): no
 * network; page views and engagement are kept in memory until flushEventQueue.
 */
package com.parsely.parselyandroid;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParselyTracker {
  private static ParselyTracker instance;

  private final String siteId;
  private final List<String> queue = new ArrayList<>();
  @Nullable private String engagedUrl;

  private ParselyTracker(String siteId) {
    this.siteId = siteId;
  }

  @NonNull
  public static synchronized ParselyTracker sharedInstance(@NonNull String siteId, @NonNull Context context) {
    if (instance == null) instance = new ParselyTracker(siteId);
    return instance;
  }

  /** The tracker set up by sharedInstance(siteId, context); throws before that. */
  @NonNull
  public static synchronized ParselyTracker sharedInstance() {
    if (instance == null) throw new IllegalStateException("ParselyTracker is not set up");
    return instance;
  }

  @NonNull
  public String getSiteId() {
    return siteId;
  }

  public synchronized void trackPageview(@NonNull String url) {
    queue.add("pageview " + url);
  }

  public synchronized void startEngagement(@NonNull String url) {
    engagedUrl = url;
    queue.add("engagement start " + url);
  }

  public synchronized void stopEngagement() {
    if (engagedUrl != null) queue.add("engagement stop " + engagedUrl);
    engagedUrl = null;
  }

  public synchronized void flushEventQueue() {
    queue.clear();
  }

  @NonNull
  public synchronized List<String> getQueuedEvents() {
    return Collections.unmodifiableList(new ArrayList<>(queue));
  }
}
