/*
 * Runs one of two deferred actions chosen by $r8$classId. Id 0 loads an AdRequest into a
 * BaseAdView's client, and any other id passes the string in zzb to zze_2 of a zzdwk.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzdwk;

public final class zzf implements Runnable {
   public final int $r8$classId;
   public final Object zza;
   public final Object zzb;

   public zzf(Object target, int classId, Object argument) {
      this.$r8$classId = classId;
      this.zza = target;
      this.zzb = argument;
   }

   @Override
   public final void run() {
      switch (this.$r8$classId) {
         case 0:
            BaseAdView adView = (BaseAdView)this.zza;
            AdRequest adRequest = (AdRequest)this.zzb;

            // An IllegalStateException is reported under "BaseAdView.loadAd" rather than thrown,
            // while other exceptions propagate.
            try {
               adView.zza.zzm(adRequest.zza);
            } catch (IllegalStateException e) {
               zzbxw.zza(adView.getContext()).zzg("BaseAdView.loadAd", e);
            }
            break;
         default:
            ((zzdwk)this.zza).zze_2.zza((String)this.zzb);
      }
   }
}
