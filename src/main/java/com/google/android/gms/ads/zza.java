/*
 * Runs one of four deferred actions picked by $r8$classId, using zza as the receiver and zzb as
 * the argument. Id 0 builds a request and hands it to the loader's remote interface. Id 1 delivers
 * a Typeface to a Brush. Id 2 forwards a parsed Uri to a web-view client. Any other id weighs a
 * proposed consent setting against the stored one.
 */
package com.google.android.gms.ads;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatDelegateImpl$3;
import androidx.compose.ui.graphics.Brush;

import com.google.android.gms.ads.internal.client.zzdx;
import com.google.android.gms.ads.internal.client.zzp;
import com.google.android.gms.internal.ads.zzcec;
import com.google.android.gms.internal.ads.zzckf;
import com.google.android.gms.internal.ads.zzckm;
import com.google.android.gms.internal.ads.zzckp;
import com.google.android.gms.measurement.internal.zzav;
import com.google.android.gms.measurement.internal.zzfp;
import com.google.android.gms.measurement.internal.zzgb;
import com.google.android.gms.measurement.internal.zzib;
import com.google.android.gms.measurement.internal.zzif;
import com.google.android.gms.measurement.internal.zzio;

public final class zza implements Runnable {
   public final /* synthetic */ int $r8$classId;
   public final Object zza;
   public final Object zzb;

   public zza(Object target, int classId, Object argument) {
      this.$r8$classId = classId;
      this.zza = target;
      this.zzb = argument;
   }

   /**
    * Fixes the id at 3 and stores the arguments in swapped order, settings in zza and service in
    * zzb, which is the layout the default branch casts to.
    */
   public zza(zzio service, zzav consentSettings) {
      this.$r8$classId = 3;
      this.zza = consentSettings;
      this.zzb = service;
   }

   @Override
   public final void run() {
      switch (this.$r8$classId) {
         case 0:
            zzdx requestParcel = (zzdx)this.zzb;
             {
               try {
                  AdLoader loader = (AdLoader)this.zza;
                  // A RemoteException is logged and swallowed, so the caller never learns the load
                  // failed.
                  loader.zzc.zzg(zzp.zza(loader.zzb, requestParcel));
               } catch (RemoteException e) {
                  zzcec.zzh("Failed to load ad.", e);
               }

               return;
            }
         case 1:
            Brush brush = (Brush)((AppCompatDelegateImpl$3)this.zza).this$0;
             {
               // A null Brush drops the Typeface silently.
               if (brush != null) {
                  brush.onFontRetrieved((Typeface)this.zzb);
               }

               return;
            }
         case 2:
            zzckm webViewHandler = (zzckm)this.zza;
            Uri uri = Uri.parse((String)this.zzb);
            zzckp webViewClient = ((zzckf)webViewHandler.zzb.zza).zzo;
            // With no client, the message is logged and the Uri is discarded.
            if (webViewClient == null) {
               zzcec.zzg("Unable to pass GMSG, no AdWebViewClient for AdWebView!");
            } else {
               webViewClient.zzj(uri);
            }

            return;
         default:
            zzib service = (zzio)this.zzb;
            zzgb storage = service.zzk();
            storage.zzt();
            storage.zzt();
            zzav storedSettings = zzav.zza(storage.zzg().getString("dma_consent_settings", (String)null));
            zzav proposedSettings = (zzav)this.zza;
            int storedPrecedence = storedSettings.zzb;
            zzif consentState = zzif.zza_2;
            // A smaller zzb means higher precedence. With a stored value of 20, a proposal of 10
            // passes (10 <= 20) and overwrites the stored string, while a proposal of 30 is only
            // logged. Equal values also overwrite.
            if (proposedSettings.zzb <= storedPrecedence) {
               SharedPreferences.Editor editor = storage.zzg().edit();
               editor.putString("dma_consent_settings", proposedSettings.zzc);
               editor.apply();
               // Runs only after the new string has been handed to the editor.
               service.zzu.zzr().zza(false);
            } else {
               zzfp logger = service.zzj();
               Integer proposedPrecedence = proposedSettings.zzb;
               logger.zzj.zza(proposedPrecedence, "Lower precedence consent source ignored, proposed source");
            }
      }
   }
}
