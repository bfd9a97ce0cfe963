/*
 * Drives one full run of the app under Robolectric. start() reads the system properties, starts
 * the server and optionally stores a session. It then runs the splash screen until that screen
 * starts another activity, and goes on only if that activity is MainActivity. It builds
 * MainActivity and waits for its loading screen to hide. describe and texts turn the visible view
 * tree and the drawer menu into printed lines, and capture renders the decor view into a PNG. Both
 * need a laid-out activity, so they run only after the loading wait.
 */
package ch.garrenia.zeiterfassung

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.splashScreen.SplashScreenActivity
import com.sendbird.android.SendbirdChat
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (see README): the real SplashScreenActivity runs in Robolectric against the
 * stand-in intranet server loaded from -Dstart.data, with the session of the server's user whose
 * token is -Dstart.token stored as a login would have (none: logged out); then MainActivity gets the
 * intent the splash screen hands on. Prints what the screen shows and writes PNG screenshots of it,
 * with the drawer closed and open, to -Dstart.screenshots (a folder). -Dstart.chatChannelTypes lists
 * the chat channel types beside normal ones that the chat application allows (super, broadcast).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val data = File(System.getProperty("start.data", "stubs/sample-data.json")).readText()
        val screenshots = File(System.getProperty("start.screenshots", "target/start")).apply { mkdirs() }
        // An absent property becomes an empty string, which splits to a single empty entry, so
        // both flags end up false; they are set before any activity is built.
        System.getProperty("start.chatChannelTypes").orEmpty().split(',').let {
            SendbirdChat.superGroupChannelsAllowed = "super" in it
            SendbirdChat.broadcastChannelsAllowed = "broadcast" in it
        }
        // use closes the server when the block ends, including on the early return below.
        startServer(data).use { server ->
            System.getProperty("start.token").orEmpty().takeIf { it.isNotEmpty() }?.let { storeSession(server, it) }
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenActivity::class.java)
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
            // waitFor keeps idling the main looper until the splash screen has started an
            // activity, and throws after ten seconds.
            val next = waitFor { shadowOf(splash).nextStartedActivity }
            println("splash screen started ${next.component?.className ?: next}")
            // Any other target, such as the store intent of a required update, ends the run after
            // the printed line.
            if (next.component?.className != MainActivity::class.java.name) return

            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            // Half a second of real time passes before the looper-driven polling starts; a GONE
            // loading screen then counts as the screen being ready to describe.
            Thread.sleep(500)
            waitUntil { main.binding.mainContent.mainLoadingScreen.root.visibility == View.GONE }
            println(describe(main))
            capture(main, File(screenshots, "main.png"))
            main.binding.mainDrawerLayout.openDrawer(GravityCompat.START)
            // Idling one simulated second lets the drawer's opening animation finish before the
            // second capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            capture(main, File(screenshots, "main-drawer.png"))
            println("screenshots: ${screenshots.absolutePath}/main.png, main-drawer.png")
        }
    }

    private fun describe(main: MainActivity): String = buildString {
        // The header holds the toolbar title, the local login state and the stored user's full
        // name, which is null when logged out.
        appendLine("== ${main.binding.mainToolbar.title} (logged in: ${app.repositoryManager.checkIsLoggedInLocal()}, user: ${app.repositoryManager.loadUserLocal()?.fullName})")
        // Prints the destination's label and its resource entry name, the id name the navigation
        // graph gives it.
        appendLine("screen: ${main.navController.currentDestination?.label} (${main.navController.currentDestination?.let { main.resources.getResourceEntryName(it.id) }})")
        texts(main.binding.mainContent.root).forEach { appendLine("  $it") }
        appendLine("drawer:")
        val menu = main.binding.mainNavView.menu
        for (i in 0 until menu.size()) {
            // Hidden items are skipped, so the list matches what the drawer shows.
            val item = menu.getItem(i).takeIf { it.isVisible } ?: continue
            // The badge is the item's action view only when that view is a visible TextView; its
            // text goes in parentheses, otherwise nothing is added.
            val badge = (item.actionView as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.let { " ($it)" }.orEmpty()
            // The checked item is marked with > and all other items with -.
            appendLine("  ${if (item.isChecked) ">" else "-"} ${item.title}$badge")
        }
    }

    /**
     * Collects non-blank texts depth first in child order. An invisible view drops its whole
     * subtree, and a view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun capture(main: MainActivity, file: File) {
        val root = main.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
