/*
 * Turns a row click, given as a binding and position, into a callback that receives the emergency
 * number at that position.
 */
package ch.garrenia.zeiterfassung.activities.main.emergency.list

import androidx.databinding.ViewDataBinding
import ch.garrenia.zeiterfassung.data.emergency.EmergencyNumber

private class EmergencyNumberClickHandler(
    private val onEmergencyNumberClicked: (EmergencyNumber) -> Unit,
    private val emergencyNumbers: List<EmergencyNumber>
) : (ViewDataBinding, Int) -> Unit {
    override fun invoke(binding: ViewDataBinding, index: Int) {
        // The binding is unused, and an index outside the list throws IndexOutOfBoundsException.
        onEmergencyNumberClicked(emergencyNumbers[index])
    }
}
