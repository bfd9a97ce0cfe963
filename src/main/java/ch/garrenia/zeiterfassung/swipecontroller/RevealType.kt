/*
 * Each constant pairs a label string resource with the ARGB colour that SwipeController uses to
 * paint its button.
 */
package ch.garrenia.zeiterfassung.swipecontroller

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import ch.garrenia.zeiterfassung.R

/** The button a swiped row reveals: its label and colour. */
enum class RevealType(@StringRes val labelRes: Int, @ColorInt val color: Int) {
    DELETE(R.string.swipe_controller_delete, Color.RED)
}
