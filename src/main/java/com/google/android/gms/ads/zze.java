/*
 * Calls zzz on a BaseAdView's remote manager as the pause step, logging a RemoteException and
 * reporting an IllegalStateException under "BaseAdView.pause" instead of throwing.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzbu;
import com.google.android.gms.ads.internal.client.zzea;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcec;

public final class zze implements Runnable {
   public final BaseAdView zza;

   public zze(BaseAdView adView) {
      this.zza = adView;
   }

   @Override
   public final void run() {
      BaseAdView adView = this.zza;
      // Neither kind of failure leaves run, since both are logged or reported here.
      try {
         zzea client = adView.zza;
         try {
            zzbu manager = client.zzj;
            // With no manager yet, pausing does nothing.
            if (manager != null) {
               manager.zzz();
            }
         } catch (RemoteException e) {
            zzcec.zzl("#007 Could not call remote method.", e);
         }
      } catch (IllegalStateException e) {
         zzbxw.zza(adView.getContext()).zzg("BaseAdView.pause", e);
      }
   }
}
