package ch.garrenia.zeiterfassung.swipecontroller

/** What a SwipeController's revealed button does. */
interface SwipeControllerActions {
    /** The button revealed at the right end of the row at position was tapped. */
    fun onRightClicked(position: Int)
}
