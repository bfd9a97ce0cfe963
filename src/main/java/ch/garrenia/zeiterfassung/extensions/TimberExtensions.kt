/*
 * Skips Timber logging work, including building the log arguments, when no tree is planted.
 */
package ch.garrenia.zeiterfassung.extensions

import timber.log.Timber

/** Runs block (e.g. `{ i("...") }`) only when a tree is planted, like `if (Timber.treeCount > 0)`. */
inline fun Timber.Forest.ifPlantedIntoForest(block: Timber.Forest.() -> Unit) {
    // Because the function is inline, the block is not created as an object.
    if (treeCount > 0) block()
}
