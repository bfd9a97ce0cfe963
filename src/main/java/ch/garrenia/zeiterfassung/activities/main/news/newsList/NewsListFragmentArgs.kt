/*
 * Reads the news list's navigation argument out of a Bundle and wraps it in NewsListFragmentArgs.
 */
package ch.garrenia.zeiterfassung.activities.main.news.newsList

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Carries the optional "newsId" argument: the news to open at once (from a notification). It
 * defaults to -1, no news.
 */
data class NewsListFragmentArgs(
    public val newsId: Long = -1L
) : NavArgs {
    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): NewsListFragmentArgs {
            // The class loader is set before reading, so the bundle can unparcel its contents with
            // this app's classes.
            bundle.setClassLoader(NewsListFragmentArgs::class.java.classLoader)
            val __newsId : Long
            // A missing key gives -1, the same value as the constructor default; a present key is
            // read as a Long.
            if (bundle.containsKey("newsId")) {
                __newsId = bundle.getLong("newsId")
            } else {
                __newsId = -1L
            }
            return NewsListFragmentArgs(__newsId)
        }
    }
}
