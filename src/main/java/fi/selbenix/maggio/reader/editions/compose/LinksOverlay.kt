package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.Page

/** The links of a page at the page's current size; a tap inside one opens it. */
class LinksOverlayState(
    private val links: List<Link>,
    private val onLinkClicked: (Link) -> Unit,
) {
    var size: IntSize = IntSize.Zero

    /** Opens the link under [offset] (in the page's coordinates), if there is one. */
    fun handleTap(offset: Offset) {
        if (size.width <= 0 || size.height <= 0) return
        val relative = Offset(offset.x / size.width, offset.y / size.height)
        links.firstOrNull { it.area.contains(relative) }?.let(onLinkClicked)
    }
}

@Composable
internal fun rememberLinksOverlayState(page: Page, onLinkClicked: (Link) -> Unit): LinksOverlayState =
    remember(page, onLinkClicked) { LinksOverlayState(page.links, onLinkClicked) }

/** Follows the page's size so that taps map onto its links. */
@Composable
internal fun LinksOverlay(state: LinksOverlayState) {
    Box(modifier = Modifier.fillMaxSize().onSizeChanged { state.size = it })
}
