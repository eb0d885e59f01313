/*
 * Several unrelated interfaces are implemented over one object field, and each method casts that
 * field to the type it needs. now() forwards to a clock picked by platform. The menu callbacks act
 * on a Toolbar. parse builds a codec-string record from two header bytes. zza starts a guarded
 * connection on a zzebw. Which methods work depends on what the one-argument constructor received,
 * since any other type fails at the cast.
 */
package io.sentry;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuBuilder$Callback;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.util.ParsableByteArray;
import androidx.work.BackoffPolicy$EnumUnboxingLocalUtility;

import com.github.chrisbanes.photoview.PhotoViewAttacher$1;
import com.google.android.gms.internal.ads.zzbze;
import com.google.android.gms.internal.ads.zzcep;
import com.google.android.gms.internal.ads.zzebw;
import com.google.android.gms.internal.ads.zzecf;
import com.google.android.gms.internal.ads.zzecp;
import com.google.common.math.LongMath;
import com.google.common.util.concurrent.ListenableFuture;

import io.sentry.util.Platform;

import java.util.Iterator;

public final class SentryAutoDateProvider implements MenuBuilder$Callback, zzecp, SentryDateProvider {
    /**
     * Its runtime type differs by use, so every method casts it first; nothing reassigns it after
     * construction.
     */
    public final Object dateProvider;

    public SentryAutoDateProvider(Object obj) {
        this.dateProvider = obj;
    }

    public SentryAutoDateProvider() {
        // Android or pre-Java-9 runtimes get the nanotime-based provider; Java 9 and later off
        // Android get the Instant-based one.
        if (Platform.isAndroid || !Platform.isJavaNinePlus) {
            this.dateProvider = new SentryNanotimeDateProvider();
        } else {
            this.dateProvider = new SentryInstantDateProvider();
        }
    }

    // Builds a codec string from the profile and level bits of the record.
    public static SentryAutoDateProvider parse(ParsableByteArray parsableByteArray) {
        String str;
        parsableByteArray.skipBytes(2);
        int readUnsignedByte = parsableByteArray.readUnsignedByte();
        int i = readUnsignedByte >> 1;
        int readUnsignedByte2 = parsableByteArray.readUnsignedByte();
        int i2 = readUnsignedByte2 >> 3;
        // The level has six bits: the low bit of the first byte becomes bit 5, and the top five
        // bits of the second byte fill the rest. Example: bytes 0x0A, 0x30 give profile 5 and
        // level 6, so the result is "dvhe.05.06".
        int i3 = (i2 & 31) | ((readUnsignedByte & 1) << 5);
        if (i == 4 || i == 5 || i == 7) {
            str = "dvhe";
        } else if (i == 8) {
            str = "hev1";
        } else {
            // Profiles other than 4, 5, 7, 8 and 9 yield null, so callers must handle no result.
            if (i != 9) {
                return null;
            }
            str = "avc3";
        }
        // The level is padded to two digits: 6 becomes ".06" and 10 stays ".10".
        String i4 = str + ".0" + i + (i3 >= 10 ? "." : ".0") + i3;
        return new SentryAutoDateProvider(i4);
    }

    @Override // io.sentry.SentryDateProvider
    public SentryDate now() {
        // Works only when the field holds a SentryDateProvider, as the no-argument constructor
        // ensures.
        return ((SentryDateProvider) this.dateProvider).now();
    }

    @Override // androidx.appcompat.view.menu.MenuBuilder.Callback
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        PhotoViewAttacher$1 onMenuItemSelectedListener = ((Toolbar) this.dateProvider).mMenuBuilderCallback;
        return false;
    }

    @Override // androidx.appcompat.view.menu.MenuBuilder.Callback
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        Toolbar toolbar = (Toolbar) this.dateProvider;
        ActionMenuPresenter presenter = toolbar.mMenuView.mPresenter;
        // Menu providers are consulted only while the overflow menu is not showing.
        if (presenter == null || !presenter.isOverflowMenuShowing()) {
            Iterator it = toolbar.mMenuHostHelper.mMenuProviders.iterator();
            if (it.hasNext()) {
                throw BackoffPolicy$EnumUnboxingLocalUtility.m(it);
            }
        }
        PhotoViewAttacher$1 onMenuItemSelectedListener = toolbar.mMenuBuilderCallback;
        // The callback may be unset, so mode changes are forwarded only when it exists.
        if (onMenuItemSelectedListener != null) {
            onMenuItemSelectedListener.onMenuModeChange(menuBuilder);
        }
    }

    @Override // com.google.android.gms.internal.ads.zzecp
    public ListenableFuture zza(zzbze playerConfig) {
        zzebw zzebwVar = (zzebw) this.dateProvider;
        // Holding zzb makes the state check and the move to state 2 one step, so concurrent
        // callers cannot both start a connection.
        synchronized (zzebwVar.zzb) {
            int i = zzebwVar.zzh;
            // States other than 1 and 2 return at once without changing any state.
            if (i != 1 && i != 2) {
                return LongMath.zzg(new zzecf(2));
            }
            // Once zzc is set, later calls get the same pending future instead of reconnecting.
            if (zzebwVar.zzc) {
                return zzebwVar.zza;
            }
            zzebwVar.zzh = 2;
            zzebwVar.zzc = true;
            zzebwVar.zze = playerConfig;
            zzebwVar.zzf.checkAvailabilityAndConnect();
            // When the inner future completes, zzebw.zza() runs on the zzcep.zzf executor.
            zzebwVar.zza.zza.addListener(() -> zzebwVar.zza(), zzcep.zzf);
            return zzebwVar.zza;
        }
    }
}
