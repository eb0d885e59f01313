/*
 * Wraps an Android WebView with JavaScript on and zoom off, and relays its callbacks to this
 * file's own WebViewClient interface. configureWebViewClients installs a platform WebViewClient
 * and a WebChromeClient that both forward to one such receiver; console messages get a
 * "[source:line] " prefix on the way. The WebView subclass feeds touches to a GestureDetector only
 * while a DoubleTapListener is set, and DoubleTapGestureListener passes double taps to that
 * listener. Script can run either through a javascript: URL with no result or through
 * evaluateJavascript with a result callback.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebViewWrapper {

  public final WebView mWebView;
  /**
   * Prefix stripped from console source ids; when null, only the last path segment is kept.
   */
  public final String mBasePath;
  /**
   * Read by the WebView subclass and by DoubleTapGestureListener; while null, touches bypass the
   * detector and double taps go unconsumed.
   */
  public DoubleTapListener mDoubleTapListener;

  @SuppressLint("SetJavaScriptEnabled")
  public WebViewWrapper(@NotNull Context context, @Nullable String basePath) {
    mBasePath = basePath;

    mWebView = new WebView(context) {
      // DoubleTapGestureListener is an inner class, so it always sees the wrapper's current
      // listener.
      public GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

      @Override
      @SuppressLint("ClickableViewAccessibility")
      public boolean onTouchEvent(@NotNull MotionEvent ev) {
        // The super call runs whatever the detector does, so normal scrolling and clicks keep
        // working.
        if (mDoubleTapListener != null)
          mGestureDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
      }
    };

    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setSupportZoom(false);

    // Remove horizontal scrollbar (to hide it at any point)
    mWebView.setHorizontalScrollBarEnabled(false);

    // Installs a bare chrome client; configureWebViewClients later replaces it with a forwarding
    // one.
    configureWebChromeClient();
  }

  public void dispose() {
    mDoubleTapListener = null;
    mWebView.stopLoading();
  }

  public void evaluateJavascript(@NotNull String script) {
    // Runs the script as a javascript: URL and returns no result; the two-argument overload below
    // delivers one.
    mWebView.loadUrl("javascript:" + script);
  }

  public void loadUrl(@NotNull String url) {
    mWebView.loadUrl(url);
  }

  public void refresh() {
    mWebView.reload();
  }

  private void configureWebChromeClient() {
    mWebView.setWebChromeClient(new WebChromeClient() {});
  }

  /**
   * Example: with mBasePath "assets", the source ".../assets/ad.js" is split to "ad.js", giving
   * "[ad.js:12] hello"; an empty or null source gives "[UNKNOWN:12] hello".
   */
  private void postConsoleMessage(@NotNull View view, @NotNull String message, int lineNumber, @Nullable String sourceId, @NotNull WebViewClient webViewClient) {
    if (TextUtils.isEmpty(sourceId)) {
      sourceId = "UNKNOWN";
    } else {
      try {
        String[] splitValues;
        if (mBasePath != null) {
          splitValues = sourceId.split(mBasePath + "/");
        } else {
          splitValues = sourceId.split("/");
        }
        // A source of just "/" splits to an empty array, so this index throws; the empty catch
        // then keeps the source as received.
        sourceId = splitValues[splitValues.length - 1];
      } catch (Exception e) { }
    }
    sourceId = "[" + sourceId + ":" + lineNumber + "] ";
    webViewClient.onConsoleMessage(view, sourceId + message);
  }

  @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
  public void addJavascriptInterface(@NotNull Object object, @NotNull String name) {
    mWebView.addJavascriptInterface(object, name);
  }

  @SuppressLint("AddJavascriptInterface")
  public void configureJavascriptInterface(@NotNull JavascriptInterface javascriptInterface) {
    // Calls from page script under this fixed name are passed through unchanged to the given
    // interface.
    mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
      @Override
      public void messageReceived(@NotNull String callback, @NotNull String action, @NotNull String options) {
        javascriptInterface.messageReceived(callback, action, options);
      }
    }, "RichieAndroidJSI");
  }

  public WebView getView() {
    return mWebView;
  }

  public void configureWebViewClients(@NotNull WebViewClient webViewClient) {
    mWebView.setWebViewClient(new android.webkit.WebViewClient() {
      @Override
      public void onPageFinished(@NotNull WebView view, @Nullable String url) {
        webViewClient.onPageFinished(view, url);
      }

      @Override
      public void onReceivedError(@NotNull WebView view, int errorCode, @NotNull String description, @NotNull String failingUrl) {
        webViewClient.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(@NotNull WebView view, @NotNull String url) {
        // Returning null lets the WebView load the resource itself.
        if (url == null) {
          return null;
        }
        return webViewClient.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(@NotNull WebView view, @NotNull String url) {
        return webViewClient.shouldOverrideUrlLoading(view, url);
      }
    });

    // Replaces the chrome client set in the constructor.
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(@NotNull ConsoleMessage consoleMessage) {
        postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
        return true; // since we've already called `postConsoleMessage`, we return true here to signal that the message has been handled
      }

      @Override
      public void onHideCustomView() {
        webViewClient.onHideCustomView();
      }

      @Override
      public void onProgressChanged(@NotNull WebView view, int newProgress) {
        webViewClient.onProgressChanged(view, newProgress);
      }

      @Override
      public void onShowCustomView(@NotNull View view, @NotNull CustomViewCallback callback) {
        webViewClient.onShowCustomView(view, callback);
      }
    });
  }

  public void evaluateJavascript(@NotNull String script, @NotNull ValueCallback<String> valueCallback) {
    mWebView.evaluateJavascript(script, valueCallback);
  }

  public void setDoubleTapListener(@Nullable DoubleTapListener doubleTapListener) {
    mDoubleTapListener = doubleTapListener;
  }

  public interface JavascriptInterface {
    void messageReceived(@NotNull String callback, @NotNull String action, @NotNull String options);
  }

  /**
   * Single receiver for callbacks from both platform clients installed by configureWebViewClients.
   */
  public interface WebViewClient {
    void onConsoleMessage(@NotNull View view, @NotNull String message);
    void onHideCustomView();
    void onPageFinished(@NotNull View view, @Nullable String url);
    void onProgressChanged(@NotNull View view, int newProgress);
    void onReceivedError(@NotNull View view, int errorCode, @NotNull String description, @NotNull String failingUrl);
    void onShowCustomView(@NotNull View view, WebChromeClient.CustomViewCallback customViewCallback);
    WebResourceResponse shouldInterceptRequest(@NotNull WebView view, @NotNull String url);
    boolean shouldOverrideUrlLoading(@NotNull View view, @NotNull String url);
  }

  public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
    @SuppressWarnings("EmptyMethod")
    private DoubleTapGestureListener() {}

    @Override
    public boolean onDoubleTap(@NotNull MotionEvent ev) {
      // The double tap is marked as handled only when a listener is set to receive it.
      if (mDoubleTapListener != null) {
        mDoubleTapListener.onDoubleTap(ev);
        return true;
      }

      return false;
    }
  }
}
