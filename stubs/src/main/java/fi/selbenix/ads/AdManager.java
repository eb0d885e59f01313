/*
 * Stand-in for the ads SDK's AdManager (not served): no ad server; every ad asked for is a plain
 * placeholder (see AdView), and analytics events given to the SDK are kept in memory.
 */
package fi.selbenix.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.AppdataNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
  private final Context context;
  private final String appId;
  private final AppdataNetworking appdataNetworking;
  private final List<String> analyticsEvents = new ArrayList<>();
  private boolean usesSlotAds;
  private boolean disposed;

  private AdManager(Context context, String appId, AppdataNetworking appdataNetworking) {
    this.context = context;
    this.appId = appId;
    this.appdataNetworking = appdataNetworking;
  }

  @NonNull
  public static AdManager create(@NonNull Context context, @NonNull String appId,
      @NonNull StorageOption storageLocation, @NonNull AppdataNetworking appdataNetworking) {
    return new AdManager(context.getApplicationContext(), appId, appdataNetworking);
  }

  @NonNull
  public Context getContext() {
    return context;
  }

  @NonNull
  public String getAppId() {
    return appId;
  }

  @NonNull
  public AppdataNetworking getAppdataNetworking() {
    return appdataNetworking;
  }

  public void setUsesSlotAds() {
    usesSlotAds = true;
  }

  public boolean getUsesSlotAds() {
    return usesSlotAds;
  }

  /** A placeholder ad for any id; null once disposed. */
  @Nullable
  public Ad getAd(@NonNull String adId, @Nullable String containerPath) {
    if (disposed) return null;
    return new Ad(adId, containerPath);
  }

  public synchronized void addAnalyticsEvent(@NonNull String namespace, @NonNull JSONArray keys,
      @NonNull JSONObject attributes) {
    try {
      analyticsEvents.add(new JSONObject()
          .put("namespace", namespace).put("keys", keys).put("attributes", attributes).toString());
    } catch (org.json.JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The analytics events given so far, each as JSON. */
  @NonNull
  public synchronized List<String> getAnalyticsEvents() {
    return Collections.unmodifiableList(new ArrayList<>(analyticsEvents));
  }

  public void dispose() {
    disposed = true;
  }

  /** A placeholder ad: only its id and where it was asked for. */
  public static final class Ad {
    @NonNull public final String adId;
    @Nullable public final String containerPath;

    Ad(@NonNull String adId, @Nullable String containerPath) {
      this.adId = adId;
      this.containerPath = containerPath;
    }
  }
}
