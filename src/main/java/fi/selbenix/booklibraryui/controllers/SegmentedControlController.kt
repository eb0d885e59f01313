package fi.selbenix.booklibraryui.controllers

import android.widget.RadioButton

/**
 * Makes [buttons] work as one segmented control: [selectedButton] starts checked, a tap checks
 * the tapped button, unchecks the others and hands it to [selectedTransform].
 */
class SegmentedControlController(
    private val buttons: List<RadioButton>,
    selectedButton: RadioButton,
    private val selectedTransform: (RadioButton) -> Unit
) {
    var selectedButton: RadioButton = selectedButton
        private set

    init {
        check(selectedButton)
        buttons.forEach { button ->
            button.setOnClickListener {
                check(button)
                selectedTransform(button)
            }
        }
    }

    private fun check(button: RadioButton) {
        selectedButton = button
        buttons.forEach { it.isChecked = it === button }
    }
}
