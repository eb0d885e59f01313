/*
 * Configures a top bar layout: the back button, one of a left logo, centered logo or text title,
 * up to six tool buttons looked up by string id, and their tints, widths, spacing, background and
 * vertical alignment. Click handling is wired separately: default actions for Settings,
 * Notifications and Search are merged with caller callbacks and bound through the same
 * id-to-button map that styling uses. The miniplayer binding is inflated once per container and
 * shared by the hide call in configureTopBar and by manageMiniplayer, whose subscription forwards
 * audio player state until the caller disposes it.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Finds the bar inside view, styles it with every button id in buttons allowed to show, then binds
 * click actions, and returns the bar so it can also be passed to manageMiniplayer. The back button
 * is shown only when onBackButtonClick is non-null. toggleState and callbacks are keyed by the
 * same button ids; an id missing from toggleState counts as off.
 */
fun setupTopBarInView(
    view: View,
    topBarConfig: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = mapOf(),
    callbacks: Map<String, (() -> Unit)> = mapOf(),
    onBackButtonClick: (() -> Unit)? = null,
): ViewGroup {
    val topBarView = view.requireViewById<ViewGroup>(R.id.m_tabbar_content)
    configureTopBar(
        topBarView = topBarView,
        topBarConfig = topBarConfig,
        showBackButton = onBackButtonClick != null,
        showButtons = true,
        visibleButtons = buttons,
        buttonToggleState = toggleState,
        titleMode = titleMode,
    )
    configureTopBarButtonsActions(topBarView, topBarConfig, callbacks, onBackButtonClick)
    return topBarView
}

fun configureTopBarButtonsActions(
    bar: View,
    topBarConfig: TopBarConfig?,
    callbacks: Map<String, (() -> Unit)>,
    onBackButtonClick: (() -> Unit)? = null,
) {
    // Back button, side logo and title all run the same callback, so tapping the title or logo
    // acts as a back press. When the callback is null the listeners are still set, but taps do
    // nothing.
    bar.requireViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener { onBackButtonClick?.invoke() }
    bar.requireViewById<ImageView>(R.id.m_app_logo).setOnClickListener { onBackButtonClick?.invoke() }
    bar.requireViewById<TextView>(R.id.m_appbar_title).setOnClickListener { onBackButtonClick?.invoke() }
    // Defaults exist only for Settings, Notifications and Search. Share, Bookmark and Downloads do
    // nothing when tapped unless callbacks provides an action for them.
    val allButtonActions = mutableMapOf<String, (() -> Unit)>(
        "Settings" to {
            // If the config has no background color, the settings page gets the default background
            // color group.
            val appThemeBackgroundColor = topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground
            val changeNavigationMode = true
            val colorGroup = topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
            val fragment = SettingsPageFragment.newInstance(changeNavigationMode, appThemeBackgroundColor, colorGroup)
            // The fragment is built when the button is tapped and handed to the presenter given to
            // the block; if that presenter is null, nothing is shown.
            Provider.fragmentPresenter.last {
                it?.presentFragment(fragment, "Settings")
            }
        },
        "Notifications" to {
            Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
        },
        "Search" to {
            val url = topBarConfig?.searchConfig?.searchBaseUrlTemplate.orEmpty()
            // Here the fallback is the default foreground group, not the background group that
            // Settings uses.
            val appThemeBackgroundColor = topBarConfig?.backgroundColor ?: ColorGroup.defaultForeground
            val fragment = SearchNewsFragment.create(url, "Search", true, appThemeBackgroundColor)
            Provider.fragmentPresenter.last {
                it?.presentFragment(fragment, "Search")
            }
        },
    )
    // Caller-supplied actions replace the default ones for the same button.
    callbacks.forEach { (buttonId, action) -> allButtonActions[buttonId] = action }
    configureTopBarButtonsActions(bar, allButtonActions)
}

/**
 * Every tool button present in the view gets a listener, including hidden ones, and any earlier
 * listener is replaced, so calling this again rebinds the whole bar. Ids without an entry in
 * buttonActions get a listener that does nothing.
 */
private fun configureTopBarButtonsActions(toolbarView: View, buttonActions: Map<String, (() -> Unit)>) {
    toolButtonsFromView(toolbarView).forEach { (buttonId, button) ->
        button.setOnClickListener {
            buttonActions[buttonId]?.invoke()
        }
    }
}

/**
 * A null view makes this a no-op. Otherwise the view's layoutParams must be
 * LinearLayout.LayoutParams, or the cast throws.
 */
fun adjustAppLogo(
    context: Context,
    view: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    pageScroller: LibraryPageScroller? = null
) {
    // In button navigation mode only the scale type and left margin change. The drawable,
    // visibility and click behavior are left as they are.
    if (navigationMode == NavigationMode.WITH_BUTTONS) {
        view?.let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            it.scaleType = ImageView.ScaleType.FIT_START
            lp.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
        }
    } else {
        // When the provider has a drawable, the logo is shown and tapping it scrolls the current
        // page to the top, if a scroller was given. Without a drawable the view is hidden instead.
        appLogoProvider.appLogoDrawable?.let { appLogo ->
            view?.apply {
                setImageDrawable(appLogo)
                visibility = View.VISIBLE
                setOnClickListener { pageScroller?.scrollCurrentPageToTop() }
                val lp = this.layoutParams as LinearLayout.LayoutParams
                if (appLogoPosition == AppLogoPosition.LEFT) {
                    this.scaleType = ImageView.ScaleType.FIT_START
                    lp.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
                } else {
                    this.scaleType = ImageView.ScaleType.FIT_CENTER
                    lp.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
                }
                this.layoutParams = lp
            }
        } ?: view?.let {
            it.visibility = View.GONE
        }
    }
}

/**
 * At most one of the side logo, centered logo and text title ends up visible; Hidden shows none.
 * In Logo mode the inner when returns whichever logo view was chosen, so the drawable is set only
 * on the visible one.
 */
private fun configureTitle(
    context: Context,
    viewGroup: ViewGroup,
    titleMode: TopBarTitleMode,
    topBarConfig: TopBarConfig?,
) {
    val logoView = viewGroup.requireViewById<ImageView>(R.id.m_app_logo)
    val centeredLogoView = viewGroup.requireViewById<ImageView>(R.id.m_centered_app_logo)
    val titleView = viewGroup.requireViewById<TextView>(R.id.m_appbar_title)

    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            when (titleMode.logoPosition) {
                AppLogoPosition.LEFT -> {
                    logoView.visibility = View.VISIBLE
                    centeredLogoView.visibility = View.GONE
                    logoView
                }

                AppLogoPosition.CENTER -> {
                    logoView.visibility = View.GONE
                    centeredLogoView.visibility = View.VISIBLE
                    val centeredLogoLayoutParams = centeredLogoView.layoutParams as FrameLayout.LayoutParams
                    // The configured width is in dp and its fraction is dropped before conversion,
                    // so 120.7 becomes 120 dp. Without a width, the logo wraps its drawable.
                    topBarConfig?.logoWidth?.let { logoWidth ->
                        centeredLogoLayoutParams.width = UIUtils.convertDpToPixels(
                            centeredLogoView.context,
                            logoWidth.toInt()
                        )
                    } ?: run {
                        centeredLogoLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // When logoBarHeight is set, the logo fills its parent, and configureTopBar
                    // sizes the content container from that same value. Otherwise the height is
                    // capped by a fixed dimension.
                    val maxHeight = if (topBarConfig?.logoBarHeight != null) {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    }
                    centeredLogoLayoutParams.height = maxHeight
                    centeredLogoView.layoutParams = centeredLogoLayoutParams
                    centeredLogoView
                }
            }.also {
                it.setImageDrawable(AppLogoProvider(topBarConfig).appLogoDrawableForTopBarWithButtons)
            }
            titleView.visibility = View.GONE
        }

        is TopBarTitleMode.Title -> {
            logoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.text = titleMode.title
            configureTitleView(topBarConfig, titleView, viewGroup)
        }

        TopBarTitleMode.Back -> {
            logoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            // The label comes from the locale context held by Provider, not from the bar's own
            // context.
            titleView.text = Provider.static.localeContext.getString(R.string.ui_back_button)
            configureTitleView(topBarConfig, titleView, viewGroup)
        }

        TopBarTitleMode.Hidden -> {
            logoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.GONE
        }
    }
}

/**
 * With a titleConfig, font, size in sp and color are all set. Without one, only the color changes,
 * taken from backButtonColor or else the default foreground. Font and size then keep whatever the
 * view already had, including values from an earlier call on the same view.
 */
private fun configureTitleView(topBarConfig: TopBarConfig?, titleView: TextView, viewGroup: ViewGroup) {
    val titleConfig = topBarConfig?.titleConfig
    if (titleConfig != null) {
        titleView.typeface = titleConfig.font.typeface()
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size)
        titleView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(viewGroup.context))
    } else {
        val textColor = topBarConfig?.backButtonColor?.colorForCurrentTheme(viewGroup.context)
            ?: ColorGroup.defaultForeground.colorForCurrentTheme(viewGroup.context)
        titleView.setTextColor(textColor)
    }
}

private fun configureTopBar(
    topBarView: ViewGroup,
    topBarConfig: TopBarConfig?,
    showBackButton: Boolean = false,
    showButtons: Boolean = true,
    visibleButtons: List<String>,
    buttonToggleState: Map<String, Boolean>,
    titleMode: TopBarTitleMode,
) {
    val context = topBarView.context
    topBarView.requireViewById<AppCompatImageButton>(R.id.m_appbar_back_button).apply {
        visibility = if (showBackButton) View.VISIBLE else View.GONE
        // If no back button color is configured, the existing tint is left in place.
        topBarConfig?.backButtonColor?.let {
            setTintColorFromInt(it.colorForCurrentTheme(context))
        }
    }

    configureTitle(context, topBarView, titleMode, topBarConfig)

    // The fallback spacing is read once in pixels and used for every button whose config gives no
    // spacing of its own.
    val buttonDrawableProvider = TabBarButtonImagesProvider(topBarConfig)
    val buttonSpacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)
    toolButtonsFromView(topBarView).forEach { (buttonId, button) ->
        when {
            // Buttons not in visibleButtons are hidden and disabled. This way a reused bar drops
            // buttons left over from an earlier configuration.
            showButtons && visibleButtons.contains(buttonId) -> {
                button.visibility = View.VISIBLE
                button.isEnabled = true

                // Toggle buttons take their image from their on/off state, with a missing state
                // counting as off. Other buttons use a fixed image per id.
                val drawable = if (TopBarButtonIds.isToggleButton(buttonId)) {
                    val s = (buttonToggleState[buttonId] ?: false)
                    buttonDrawableProvider.drawableForToggleButtonId(buttonId, s, context.resources)
                } else {
                    buttonDrawableProvider.drawableForButtonId(buttonId)
                }
                // A null drawable leaves the button's current image unchanged.
                drawable?.let { button.setImageDrawable(it) }

                // Tint, width and spacing are applied only when a config exists. The tint color is
                // null for any id not listed below, or when that button's sub-config is missing.
                // Bookmark is the one button whose color follows its toggle state.
                topBarConfig?.let { config ->
                    val color = when (buttonId) {
                        "Settings" -> config.settingsConfig?.colorGroup
                        "Search" -> config.searchConfig?.searchColorGroup
                        "Downloads" -> config.downloadsConfig?.colorGroup
                        "Notifications" -> config.notificationsConfig?.colorGroup
                        "Share" -> config.shareArticleConfig?.colorGroup
                        "Bookmark" -> if (buttonToggleState[buttonId] == true)
                            config.bookmarkConfig?.selected?.colorGroup
                        else
                            config.bookmarkConfig?.unselected?.colorGroup
                        else -> null
                    }?.colorForCurrentTheme(context)
                    button.setTintColorFromInt(color)

                    config.buttonWidth?.let { width ->
                        button.layoutParams.apply {
                            this.width = UIUtils.convertDpToPixels(context, width.toInt())
                        }
                    }
                    val lp = (button.layoutParams as LinearLayout.LayoutParams)
                    // Configured spacing is in dp with its fraction dropped, so 8.9 becomes 8 dp
                    // before conversion. Without it, the pixel value read from resources is used
                    // as is.
                    lp.leftMargin = config.buttonSpacing?.let { UIUtils.convertDpToPixels(context, it.toInt()) } ?: buttonSpacing
                }
            }
            else -> {
                button.visibility = View.GONE
                button.isEnabled = false
            }
        }
    }

    // Only the light variant of the background color group is used, whatever the current theme.
    topBarConfig?.backgroundColor?.let {
        topBarView.setBackgroundColor(it.light)
    }
    // The miniplayer stays hidden until playback state is delivered to it.
    miniplayerView(topBarView).subscribeBy({}, { it.root.visibility = View.GONE })

    val topBarContentContainer = topBarView.requireViewById<View>(R.id.top_bar_content_container)
    val buttonContainerLayoutParams =
        topBarView.requireViewById<View>(R.id.top_bar_button_container).layoutParams as FrameLayout.LayoutParams
    val isLogoMode = titleMode is TopBarTitleMode.Logo

    // Logo mode can set a taller content area and a vertical button alignment. A null alignment
    // maps to Gravity.CENTER, which centers both ways, while CENTER maps to vertical centering
    // only. The else branch resets both values, so a bar switched out of logo mode loses the
    // logo-mode layout.
    if (isLogoMode) {
        // Unlike the other sizes, this height is passed to the conversion without toInt.
        topBarConfig?.logoBarHeight?.let { height ->
            topBarContentContainer.layoutParams.height = UIUtils.convertDpToPixels(context, height)
        }

        buttonContainerLayoutParams.gravity = when (topBarConfig?.logoBarButtonAlignment) {
            TopBarButtonAlignment.TOP -> Gravity.TOP
            TopBarButtonAlignment.BOTTOM -> Gravity.BOTTOM
            TopBarButtonAlignment.CENTER -> Gravity.CENTER_VERTICAL
            null -> Gravity.CENTER
        }
    } else {
        topBarContentContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        buttonContainerLayoutParams.gravity = Gravity.CENTER
    }
}

fun defaultMiniplayerConfig(): MiniplayerController.Config =
    MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)

// Feeds the audio player's state changes to the miniplayer in the top bar once books are available.
fun manageMiniplayer(topBarView: ViewGroup): Disposable {
    // The binding becomes a controller set up with the default config. The controller is then
    // paired with each state from the audio player gateway of the book library controller. Errors
    // anywhere in the chain, including the missing-books and missing-container errors from
    // miniplayerView, are swallowed. The caller owns the returned Disposable and must dispose it
    // to stop the updates.
    return miniplayerView(topBarView)
        .map { binding ->
            MiniplayerController(binding).apply {
                applyConfiguration(defaultMiniplayerConfig())
            }
        }
        .toObservable()
        .flatMap { miniplayerController ->
            Provider.bookLibraryController.single.toObservable().flatMap { (bookLibraryController) ->
                // Without a book library controller there is no state to forward.
                bookLibraryController?.audioPlayerGateway?.state?.map { state ->
                    miniplayerController to state
                } ?: Observable.empty()
            }
        }
        .subscribeBy(
            onError = {},
            onNext = { (miniplayerController, state) ->
                miniplayerController.onPlaybackStateChanged(state)
            }
        )
}

/**
 * Runs its checks on each subscription. It fails with an exception when no book library controller
 * exists or when the bar has no miniplayer container. Otherwise it emits the binding for that
 * container.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle().map { hasBooks ->
        if (!hasBooks) {
            throw Exception("Books is not configured")
        }
        val container = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")
        // The binding is cached per container and inflated straight into it on first use. This
        // lets configureTopBar and manageMiniplayer share one miniplayer view instead of each
        // adding its own.
        BindingCache.INSTANCE.miniplayer.getOrPut(container) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
        }
    }
}

/**
 * Only ids whose view exists in this layout are included. Iteration follows insertion order:
 * Search, Notifications, Settings, Share, Bookmark, Downloads. Both styling and click binding loop
 * over this map.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val allButtons = mutableMapOf<String, ImageButton>()
    topBarButtonForId(view, "Search")?.let { allButtons["Search"] = it }
    topBarButtonForId(view, "Notifications")?.let { allButtons["Notifications"] = it }
    topBarButtonForId(view, "Settings")?.let { allButtons["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { allButtons["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { allButtons["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { allButtons["Downloads"] = it }
    return allButtons
}

/**
 * Unknown ids return null without a lookup. Known ids can still return null when the layout lacks
 * that view.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    val viewId = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Notifications" -> R.id.m_appbar_notifications_button
        "Settings" -> R.id.m_appbar_settings_button
        "Share" -> R.id.m_appbar_share_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Downloads" -> R.id.m_appbar_downloads_button
        else -> null
    }
    return viewId?.let { topBarView.findViewById<ImageButton>(it) }
}
