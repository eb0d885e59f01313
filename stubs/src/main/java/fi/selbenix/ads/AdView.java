/*
 * Stand-in for the ads SDK's AdView (not served): shows a plain placeholder (a grey box labelled
 * "Ad") for whatever ad or slot flight it is configured with.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdView extends FrameLayout {
  private final TextView label;
  @Nullable private Object configuredAd;
  private boolean visible;

  public AdView(@NonNull Context context) {
    super(context);
    setBackgroundColor(Color.LTGRAY);
    label = new TextView(context);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(Color.DKGRAY);
    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** Shows the placeholder for an ad (AdManager.getAd) or a slot flight; the listener is not used. */
  public void configure(@NonNull Object adOrFlight, @Nullable Object listener) {
    configuredAd = adOrFlight;
    String id = adOrFlight instanceof AdManager.Ad ? ((AdManager.Ad) adOrFlight).adId : null;
    label.setText(id == null ? "Ad" : "Ad: " + id);
  }

  @Nullable
  public Object getConfiguredAd() {
    return configuredAd;
  }

  public void didAppear() {
    visible = true;
  }

  public void didDisappear() {
    visible = false;
  }

  public boolean isAdVisible() {
    return visible;
  }

  public void dispose() {
    configuredAd = null;
    visible = false;
    label.setText(null);
  }
}
