/*
 * Finds the drawer item that belongs to a navigation destination by walking up from the
 * destination through its parent graphs.
 */
package ch.garrenia.zeiterfassung.helper

import android.view.Menu
import androidx.navigation.NavDestination

object NavigationHelper {
    /**
     * The destination itself or its nearest parent graph that has a drawer item (item ids match
     * the module graph ids), or null when none has.
     */
    fun getMenuParentGraph(destination: NavDestination, menu: Menu): NavDestination? =
        generateSequence(destination) { it.parent }.firstOrNull { menu.findItem(it.id) != null }
}
