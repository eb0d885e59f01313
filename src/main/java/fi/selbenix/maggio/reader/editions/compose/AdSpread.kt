/*
 * Hosts an AdView inside Compose and reports when it enters or leaves a horizontal container. The
 * factory configures the view from the spread's ad and stores it in shared state. A
 * global-position callback compares the view's x-range in the root to the container width and
 * updates a visibility state. A LaunchedEffect keyed on that state then calls didAppear or
 * didDisappear on the stored view.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.EditionsAd
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel

@Composable
fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    adManager: AdManager = Maggio.getInstance().adManager,
    trackVisibility: Boolean = true,
    containerSize: IntSize
) {
    val adViewState = remember { mutableStateOf<AdView?>(null) }
    val visibilityState = remember { mutableStateOf(Visibility.NotShown) }
    // Keyed on containerSize, so the callback is rebuilt with the current width whenever the
    // container resizes.
    val onGloballyPositioned = remember(containerSize) {
        { layoutCoordinates: LayoutCoordinates ->
            val inRoot = layoutCoordinates.positionInRoot()
            val layoutCoordinatesWidth = layoutCoordinates.size.width

            // Example: with container width 1080 and ad width 1080, x=0 is fully inside, x=-1200
            // is fully outside, and x=-10 is neither, so the state stays as it was.
            val isFullyInsideContainer = inRoot.x >= 0 && inRoot.x + layoutCoordinatesWidth <= containerSize.width
            val isFullyOutsideContainer = inRoot.x + layoutCoordinatesWidth < 0 || inRoot.x > containerSize.width

            // Only a fully hidden ad that was visible before counts as having disappeared
            if (isFullyInsideContainer) {
                visibilityState.value = Visibility.Visible
            } else if (isFullyOutsideContainer && visibilityState.value == Visibility.Visible) {
                visibilityState.value = Visibility.Invisible
            }
        }
    }

    val factory = remember(adSpread, adManager) {
        { context: Context ->
            AdView(context).apply {
                when (val ad = adSpread.ad) {
                    is EditionsAd.Dynamic -> {
                        configure(ad.slotAdFlight, null)
                        adViewState.value = this
                    }
                    is EditionsAd.Static -> {
                        // If the ad has an id, it is looked up in the manager. When getAd returns
                        // null, the view is left unconfigured but is still stored.
                        if (ad.adId != null) {
                            adManager.getAd(ad.adId, ad.containerPath)
                                ?.let { configure(it, null) }
                        } else if (ad.slotAdFlight != null) {
                            configure(ad.slotAdFlight, null)
                        }
                        adViewState.value = this
                    }
                }
            }
        }
    }

    // onRelease disposes the AdView when Compose releases it, and onReset does nothing.
    AndroidView(
        factory = factory,
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned(onGloballyPositioned),
        onReset = { },
        onRelease = { it.dispose() }
    )

    if (trackVisibility) {
        // Keying on the state value means the effect runs once per transition, and NotShown
        // triggers no callback.
        LaunchedEffect(visibilityState.value) {
            when (visibilityState.value) {
                Visibility.Visible -> adViewState.value?.didAppear()
                Visibility.Invisible -> adViewState.value?.didDisappear()
                Visibility.NotShown -> Unit
            }
        }
    }
}
