/*
 * Stand-in for the ads SDK's MraidWebViewWrapper (not served): the app's WebViewWrapper with a
 * small MRAID bridge. Page scripts call RichieAndroidJSI.messageReceived(callback, action, options);
 * the actions handled are "createCalendarEvent" (options: the MRAID calendar event JSON, opened as a
 * calendar insert Intent through MraidCalendarEventParser), "open" (options: {"url"}), "close",
 * "event" (options: {"name", "value"}), "setKeyValue" (options: {"key", "value", "maxAge"}) and
 * "setSwipingEnabled" / "setConsent". Everything else is logged and dropped.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import org.json.JSONObject;

public class MraidWebViewWrapper {
  public interface Listener {
    boolean contentInterceptedByClient(@NonNull String url);
    void onEventReceived(@Nullable String eventName, @Nullable String eventValue);
    void onClose();
    void onOpenSignIn();
    void onWebViewLoaded(boolean success);
    void onWebViewLoadFailed(int errorCode, @Nullable String description, @Nullable String failingUrl);
    void onConsoleMessage(@Nullable String message);
    void onProgressChanged(@NonNull WebView view, int progress);
    void onLinkClicked(@Nullable String url);
    boolean skipOverrideUrlLoading(@NonNull View webView, @NonNull String url);
    @Nullable WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url);
    void onPageCommitVisible(@NonNull WebView view, @NonNull String url);
    void onShowCustomView(@NonNull WebView webView, @NonNull View view, @NonNull WebChromeClient.CustomViewCallback callback);
    void onHideCustomView(@NonNull WebView webView);
    boolean onShowFileChooser(@Nullable ValueCallback<Uri[]> filePathCallback, @Nullable WebChromeClient.FileChooserParams fileChooserParams);
    void onSetSwipingEnabled(boolean enabled);
    void onSetConsent(@NonNull String consentJson);
  }

  private final Context context;
  private final KeyValueStore keyValueStore;
  private final WebViewWrapper wrapper;
  @Nullable private Listener listener;
  private boolean loadFailed;

  public MraidWebViewWrapper(@NonNull Context context, @NonNull KeyValueStore keyValueStore,
      @NonNull IUrlDownloadQueue requestQueue, boolean isNestedScrollView) {
    this.context = context;
    this.keyValueStore = keyValueStore;
    this.wrapper = new WebViewWrapper(context, null);
    wrapper.configureJavascriptInterface(this::messageReceived);
    wrapper.configureWebViewClients(new Clients());
  }

  @NonNull
  public WebView getWebView() {
    return wrapper.getView();
  }

  public void setListener(@Nullable Listener listener) {
    this.listener = listener;
  }

  public void evaluateJavascript(@NonNull String script) {
    wrapper.evaluateJavascript(script, value -> { });
  }

  public void didAppear() {
    evaluateJavascript("window.mraid && mraid.fireViewableChangeEvent && mraid.fireViewableChangeEvent(true)");
  }

  public void didDisappear() {
    evaluateJavascript("window.mraid && mraid.fireViewableChangeEvent && mraid.fireViewableChangeEvent(false)");
  }

  public void dispose() {
    listener = null;
    wrapper.dispose();
  }

  /** What a page script's RichieAndroidJSI.messageReceived call does (on the JavaScript thread). */
  public void messageReceived(@NonNull String callback, @NonNull String action, @NonNull String options) {
    getWebView().post(() -> handleMessage(action, options));
  }

  private void handleMessage(@NonNull String action, @NonNull String options) {
    Listener listener = this.listener;
    try {
      JSONObject json = options.isEmpty() ? new JSONObject() : new JSONObject(options);
      switch (action) {
        case "createCalendarEvent":
          Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
          new MraidCalendarEventParser().createCalendarEvent(json, intent);
          if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          break;
        case "open":
          if (listener != null) listener.onLinkClicked(json.optString("url", null));
          break;
        case "close":
          if (listener != null) listener.onClose();
          break;
        case "event":
          if (listener != null) listener.onEventReceived(json.optString("name", null), json.optString("value", null));
          break;
        case "setKeyValue":
          String key = json.getString("key");
          String value = json.isNull("value") ? null : json.getString("value");
          if (json.has("maxAge")) keyValueStore.set(key, value, json.getDouble("maxAge"));
          else keyValueStore.set(key, value);
          break;
        case "setSwipingEnabled":
          if (listener != null) listener.onSetSwipingEnabled(json.optBoolean("enabled", true));
          break;
        case "setConsent":
          if (listener != null) listener.onSetConsent(options);
          break;
        default:
          Log.warn("MRAID action not handled: " + action);
      }
    } catch (ActivityNotFoundException e) {
      Log.warn("No app takes the calendar event: " + e);
    } catch (Exception e) {
      Log.warn("Bad MRAID message " + action + ": " + e);
    }
  }

  private final class Clients implements WebViewWrapper.WebViewClient {
    @Override
    public void onConsoleMessage(@NonNull View view, @NonNull String message) {
      if (listener != null) listener.onConsoleMessage(message);
    }

    @Override
    public void onHideCustomView() {
      if (listener != null) listener.onHideCustomView(getWebView());
    }

    @Override
    public void onPageFinished(@NonNull View view, @Nullable String url) {
      if (listener != null) listener.onWebViewLoaded(!loadFailed);
      loadFailed = false;
    }

    @Override
    public void onProgressChanged(@NonNull View view, int newProgress) {
      if (listener != null) listener.onProgressChanged(getWebView(), newProgress);
    }

    @Override
    public void onReceivedError(@NonNull View view, int errorCode, @NonNull String description, @NonNull String failingUrl) {
      loadFailed = true;
      if (listener != null) listener.onWebViewLoadFailed(errorCode, description, failingUrl);
    }

    @Override
    public void onShowCustomView(@NonNull View view, WebChromeClient.CustomViewCallback customViewCallback) {
      if (listener != null) listener.onShowCustomView(getWebView(), view, customViewCallback);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {
      return listener != null ? listener.shouldInterceptRequest(view, url) : null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull View view, @NonNull String url) {
      Listener listener = MraidWebViewWrapper.this.listener;
      if (listener == null || listener.skipOverrideUrlLoading(view, url)) return false;
      return listener.contentInterceptedByClient(url);
    }
  }
}
