/*
 * Defines the closed set of row kinds the expense detail list can show. ExpenseDetailsAdapter
 * picks a view type and layout for each subclass, and because the class is sealed, its when
 * expressions cover all four kinds without an else.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.detail

import androidx.annotation.StringRes

/** One row of the expense detail list. */
sealed class ExpenseDetailElement {
    /**
     * A heading row that holds only its text.
     */
    class Title(val text: String) : ExpenseDetailElement()

    /** A label with a short value beside it. */
    class Labeled(@StringRes val label: Int, val text: String) : ExpenseDetailElement()

    /** A label with a long value below it. */
    class LabeledLong(@StringRes val label: Int, val text: String) : ExpenseDetailElement()

    /** An image loaded from url, with the access token when there is one. */
    class Image(val url: String, val accessToken: String?, val description: String) : ExpenseDetailElement()
}
