/* Stand-in for the ads SDK's Clock interface (not served). */
package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;

import java.util.Date;

public interface Clock {
  @NonNull
  Date getCurrentDate();
}
