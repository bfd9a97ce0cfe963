/*
 * Builds the navigation action from the news list to a single news; the action carries no
 * arguments of its own.
 */
package ch.garrenia.zeiterfassung.activities.main.news.newsList

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.R

public class NewsListFragmentDirections private constructor() {
    public companion object {
        public fun actionOpenNews(): NavDirections = ActionOnlyNavDirections(R.id.action_open_news)
    }
}
