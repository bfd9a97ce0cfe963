/*
 * Sets up process-wide state when the app starts: a debug log tree in debug builds, then the
 * single RepositoryManager that screens reach through this Application.
 */
package ch.garrenia.zeiterfassung

import android.app.Application
import ch.garrenia.zeiterfassung.repository.RepositoryManager
import timber.log.Timber

class IntranetApplication : Application() {
    /**
     * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException;
     * other classes can read it but not replace it.
     */
    lateinit var repositoryManager: RepositoryManager
        private set

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG && Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        repositoryManager = RepositoryManager(this)
    }
}
