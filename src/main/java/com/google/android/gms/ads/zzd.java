/*
 * Runs one of two deferred actions chosen by $r8$classId. Id 0 calls zzx on a BaseAdView's remote
 * manager as its destroy step. Any other id records in a zzemh the time elapsed since its zzi
 * mark.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.ads.internal.client.zzbu;
import com.google.android.gms.ads.internal.client.zzea;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcec;
import com.google.android.gms.internal.ads.zzemh;

public final class zzd implements Runnable {
   public final int $r8$classId;
   public final Object zza;

   public zzd(int classId, Object target) {
      this.$r8$classId = classId;
      this.zza = target;
   }

   @Override
   public final void run() {
      switch (this.$r8$classId) {
         case 0:
            BaseAdView adView = (BaseAdView)this.zza;

            try {
               zzea client = adView.zza;
               try {
                  zzbu manager = client.zzj;
                  // A missing manager makes the call a no-op, and remote failures are logged
                  // rather than rethrown.
                  if (manager != null) {
                     manager.zzx();
                  }
               } catch (RemoteException e) {
                  zzcec.zzl("#007 Could not call remote method.", e);
               }
            } catch (IllegalStateException e) {
               zzbxw.zza(adView.getContext()).zzg("BaseAdView.destroy", e);
            }
            break;
         default:
            zzemh timer = (zzemh)this.zza;
            // The timer's own monitor guards the read of zzi and the write of zzh. zza.getClass()
            // throws NullPointerException when zza is null.
            synchronized (timer) {
               timer.zza.getClass();
               timer.zzh = SystemClock.elapsedRealtime() - timer.zzi;
            }
      }
   }
}
