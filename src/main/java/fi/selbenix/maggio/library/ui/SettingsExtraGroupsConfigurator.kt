/*
 * Builds extra settings cards from an array of groups, each card holding an optional title and a
 * column of link buttons. configureExtraGroups drives the flow: for each group it inflates a card,
 * inserts it into the container, then fills in its title and buttons. The cards are returned in
 * group order.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.timesunion.newsapp.R

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewGroup

object SettingsExtraGroupsConfigurator {
    /**
     * Appends one themed button per entry to the card's inner container, in array order; an empty
     * array leaves the card with no buttons.
     */
    @JvmStatic
    fun configureButtons(cardView: View, buttons: Array<SettingsViewButton>, container: ViewGroup, res: Resources) {
        val buttonsLayout = cardView.requireViewById<ViewGroup>(R.id.m_extra_settings_card_view_container)

        for (button in buttons) {
            // Wrapping the container's context applies the Maggio_Button style to a button created
            // in code rather than inflated.
            val buttonView = Button(
                ContextThemeWrapper(container.context, R.style.Maggio_Button)
            )
            buttonView.text = button.label
            with (buttonView) {
                setOnClickListener {
                    // The URL is opened first and the tap is reported after, both with this
                    // button's url.
                    CommonIntentLauncher.openUrl(button.url, container.context)
                    onSettingsExternalLinkTapped(button.url)
                }

                var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Horizontal margin on both sides, vertical margin on top only, so stacked buttons
                // are separated by one top margin each.
                layoutParams.setMargins(
                    res.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                    res.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
                    res.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                    0
                )
                setLayoutParams(layoutParams)
                buttonsLayout.addView(buttonView)
            }
        }

    }

    @JvmStatic
    fun configureCardView(inflater: LayoutInflater, res: Resources): View {
        // Inflated without a parent, so no layout params come from a container; they are built and
        // set below instead.
        val cardView = inflater.inflate(R.layout.m_view_extra_settings_card, null)
        var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
            res.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            res.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
            res.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
            0
        )
        cardView.setLayoutParams(layoutParams)

        return cardView
    }

    /**
     * A null title leaves the title view untouched, so it keeps whatever visibility the layout
     * gives it.
     */
    @JvmStatic
    fun configureTitle(title: String?, cardView: View) {
        if (title != null) {
            with (cardView.requireViewById(R.id.extra_settings_title) as TextView) {
                text = title
                visibility = View.VISIBLE
            }
        }
    }

    @JvmStatic
    fun configureExtraGroups(extraGroups: Array<SettingsViewGroup>, container: ViewGroup, idxToInsert: Int, inflater: LayoutInflater): List<View> {
        val configuredCardViews = mutableListOf<View>()
        val res = container.resources
        // Offset grows by one per card so groups keep their order, e.g. idxToInsert 2 with three
        // groups fills container indices 2, 3 and 4.
        var offset = 0
        for (item in extraGroups) {
            val cardView = configureCardView(inflater, res)
            // The card is attached before its title and buttons are filled in; the buttons take
            // their context from the container.
            container.addView(cardView, idxToInsert + offset)
            configureTitle(item.title, cardView)
            configureButtons(cardView, item.extraButtons, container, res)
            offset += 1
            configuredCardViews.add(cardView)
        }
        return configuredCardViews
    }

}
