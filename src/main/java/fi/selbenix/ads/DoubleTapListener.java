package fi.selbenix.ads;

import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

/** Told of a double tap on a WebViewWrapper's web view. */
public interface DoubleTapListener {
  void onDoubleTap(@NotNull MotionEvent ev);
}
