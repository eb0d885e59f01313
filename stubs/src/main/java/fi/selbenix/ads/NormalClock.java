/* Stand-in for the ads SDK's NormalClock (not served): the system clock. */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.ads.interfaces.Clock;

import java.util.Date;

public class NormalClock implements Clock, fi.selbenix.common.interfaces.Clock {
  @NonNull
  @Override
  public Date getCurrentDate() {
    return new Date();
  }
}
