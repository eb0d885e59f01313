/* Stand-in for the ads SDK's IAppdataNetworking interface (not served): the app's networking as the SDK sees it. */
package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;

import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

public interface IAppdataNetworking {
  @NonNull
  URLDownload downloadToMemory(@NonNull URL url);

  void queueDownload(@NonNull URLDownload download, boolean forceFirst);
}
