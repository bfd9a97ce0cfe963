/*
 * Formats badge counts for the drawer and clears bit flags; for example, 0b0110.removeFlag(0b0010)
 * gives 0b0100.
 */
package ch.garrenia.zeiterfassung.extensions

/**
 * The text of a drawer badge: empty (hidden) for no count or zero, "99+" above 99.
 */
fun Int?.toBadgeString(): String = when {
    this == null || this <= 0 -> ""
    // For example, 150 gives "99+", 7 gives "7", and -3 gives "".
    this > 99 -> "99+"
    else -> toString()
}

/**
 * Clears the bits of flag, e.g. Intent flags before Intent.removeFlags exists.
 */
fun Int.removeFlag(flag: Int): Int = this and flag.inv()
