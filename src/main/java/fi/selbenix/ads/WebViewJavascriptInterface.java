package fi.selbenix.ads;

import org.jetbrains.annotations.NotNull;

/**
 * The object a WebViewWrapper exposes to page scripts: scripts call messageReceived(callback,
 * action, options).
 */
public abstract class WebViewJavascriptInterface {
  @android.webkit.JavascriptInterface
  public abstract void messageReceived(@NotNull String callback, @NotNull String action, @NotNull String options);
}
