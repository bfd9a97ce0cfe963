/*
 * Robolectric tests for the expenses module against the stub server. data builds a server with two
 * users, a currency list, a receipt-type and an hourly-rate expense type, and one stored receipt
 * image. launch waits for MainActivity to reach the expenses overview. open navigates to a
 * destination and waits for the new fragment with its view, and create uses it to open the create
 * form with a type argument. Form tests type into fields, submit, and read the server's lists to
 * see what arrived. Detail tests bind the detail list by hand and exercise deletion, and
 * waitForSnackbar lets each snackbar show and go before the next step.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.expenses.create.CreateFragment
import ch.garrenia.zeiterfassung.activities.main.expenses.detail.DetailFragment
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.data.expenses.CalculationType
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.mainActivityController
import ch.garrenia.zeiterfassung.snackbarTexts
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import com.google.android.material.textfield.TextInputLayout
import intranet.stub.IntranetStubServer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    /**
     * The arguments follow typeJson's fields: id, name, calculation type, requiresReceipt,
     * requiresHours, requiresAmount and rate. So this type needs a receipt and an amount but no
     * hours.
     */
    private val receiptType = ExpenseType(1, "Meals", CalculationType.UNKNOWN, true, false, true, null)
    /**
     * The hourly type needs hours only and has a rate of 25.0, so 3 hours come to 75.00.
     */
    private val hourlyType = ExpenseType(2, "Overtime", CalculationType.HOURLY_RATE, false, true, false, 25.0)
    /**
     * Base64 image data, stored by the server under r.png and written to disk by pngFile.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

    /**
     * calculationType is written through the enum's toString, and a null rate becomes the JSON
     * literal null.
     */
    private fun typeJson(type: ExpenseType) = """{"id": ${type.id}, "name": "${type.name}", "calculationType": "${type.calculationType}",
        "requiresReceipt": ${type.requiresReceipt}, "requiresHours": ${type.requiresHours}, "requiresAmount": ${type.requiresAmount}, "rate": ${type.rate}}"""

    /**
     * Two users exist so that an expense can belong to user 2. expenseDocuments serves r.png,
     * which expenseJson lists in imageNames.
     */
    private fun data(currencies: String = """[{"code": "EUR", "displayName": "Euro"}]""", expenses: String = "[]") = """
        {"clientConfig": {"modules": {"expenses": true}}, "users": [${userJson(1, "token-1")}, ${userJson(2, "token-2")}],
         "expenseCurrencies": $currencies, "expenseTypes": [${typeJson(receiptType)}, ${typeJson(hourlyType)}],
         "expenses": $expenses, "expenseDocuments": {"r.png": {"mimeType": "image/png", "content": "$png"}}}
    """


    /** MainActivity on the expenses module, as in MainActivityTest. */
    private fun launch(server: IntranetStubServer): MainActivity {
        val activity = launchMainActivity(server)
        // The destination is reached only some time after launchMainActivity returns, so it is
        // polled.
        waitUntil { activity.navController.currentDestination?.id == R.id.main_expenses_overview_fragment }
        return activity
    }

    private inline fun <reified T : Fragment> MainActivity.open(destination: Int, args: Bundle): T {
        // The nav host's child fragment manager owns the destination fragments, and its primary
        // navigation fragment is the current one.
        val host = supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager
        // Remembering the previous fragment keeps waitFor from returning it when the same
        // destination is opened again, such as a second DetailFragment over the first.
        val before = host.primaryNavigationFragment
        navController.navigate(destination, args)
        // The fragment must also have its view, since callers call requireView at once.
        return waitFor { host.primaryNavigationFragment?.takeIf { it !== before && it is T && it.view != null } as T? }
    }

    /**
     * bundleOf puts the ExpenseType under "type"; bundleOf throws for value types a Bundle can't
     * hold.
     */
    private fun MainActivity.create(type: ExpenseType?): View =
        open<CreateFragment>(R.id.main_expenses_create_fragment, bundleOf("type" to type)).requireView()

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun View.text(id: Int) = find<TextView>(id).text.toString()
    private fun View.type(id: Int, text: String) = find<EditText>(id).setText(text)
    private fun View.click(id: Int) = find<View>(id).performClick()
    /**
     * The amount field's suffix shows the currency code once the currencies have loaded.
     */
    private fun View.suffix() = find<TextInputLayout>(R.id.expense_create_amount_layout).suffixText

    /**
     * Snackbars animate in and out: the clock moves on until the snackbar has shown and gone again.
     * A snackbar shown while another is up waits in a queue that holds it only weakly, so a garbage
     * collection could drop it.
     */
    private fun MainActivity.waitForSnackbar(text: String) {
        // Advance the clock in 100 ms steps until the text is among the shown snackbars.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            text in window.decorView.snackbarTexts()
        }
        // Then advance in 500 ms steps until no snackbar is left, so the next one does not queue
        // behind this one.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            window.decorView.snackbarTexts().isEmpty()
        }
    }

    /** Validation runs at once on the click: a rejected form has its button enabled again, a sent one not. */
    private fun View.submitRejected(): Boolean {
        // A true return means the form was rejected.
        click(R.id.expense_create_submit_button)
        return find<View>(R.id.expense_create_submit_button).isEnabled
    }

    /**
     * The image goes into the app's files directory, so a file URI to it can be handed back as a
     * gallery result.
     */
    private fun pngFile(name: String) = File(app.filesDir, name).apply { writeBytes(Base64.getDecoder().decode(png)) }

    @Test
    fun hourlyRateTypeComputesTheAmountFromTheHours() {
        startServer(data()).use { server ->
            val view = launch(server).create(hourlyType)
            // The form is ready once the EUR suffix from the server's currencies shows.
            waitUntil { view.suffix() == "EUR" }

            // The hourly type needs no receipt, so the receipt group is hidden.
            assertEquals(View.GONE, view.find<View>(R.id.expense_create_receipt_group).visibility)
            assertEquals("0.00", view.text(R.id.expense_create_amount))
            view.type(R.id.expense_create_hours, "3")
            // 3 hours times a rate of 25.0 gives 75, shown with two decimals.
            assertEquals("75.00", view.text(R.id.expense_create_amount))
        }
    }

    @Test
    fun invalidInputsShowTheErrorAndSendNothing() {
        startServer(data()).use { server ->
            val activity = launch(server)
            val receipt = activity.create(receiptType)
            receipt.type(R.id.expense_create_amount, "12")
            // Without a title, the receipt form is rejected even with an amount.
            assertTrue(receipt.submitRejected())
            activity.waitForSnackbar("Please check your inputs.")

            receipt.type(R.id.expense_create_title_text_input_edit_text, "Lunch")
            receipt.type(R.id.expense_create_amount, "0")
            // With a title, an amount of 0 is still rejected.
            assertTrue(receipt.submitRejected())

            val hourly = activity.create(hourlyType)
            hourly.type(R.id.expense_create_hours, "0")
            // 0 hours is rejected for the hourly type.
            assertTrue(hourly.submitRejected())
            assertEquals(R.id.main_expenses_create_fragment, activity.navController.currentDestination?.id)
            // Nothing reached the server: its expense list is still empty.
            assertTrue(server.list("expenses").isEmpty())
        }
    }

    @Test
    fun validExpenseWithAPhotoReachesTheServerAndTheScreenReturns() {
        startServer(data()).use { server ->
            val controller = mainActivityController(server)
            val activity = controller.get()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_expenses_overview_fragment }
            val view = activity.create(receiptType)
            waitUntil { view.suffix() == "EUR" }
            view.type(R.id.expense_create_title_text_input_edit_text, "Lunch")
            view.type(R.id.expense_create_description_text_input_edit_text, "With a client")
            view.type(R.id.expense_create_amount, "12.5")

            // the gallery answers with two photos; the first is removed again
            view.click(R.id.multi_photo_gallery_button)
            // The gallery request is kept because receiveResult needs it to route the answer back.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            val result = Intent().apply {
                // ClipData with two file URIs is the shape of a multi-select result.
                clipData = ClipData.newRawUri(null, Uri.fromFile(pngFile("a.png"))).apply { addItem(ClipData.Item(Uri.fromFile(pngFile("b.png")))) }
            }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
            val images = view.find<ViewGroup>(R.id.multi_photo_images)
            // The images are added asynchronously, so the count is polled.
            waitUntil { images.childCount == 2 }
            images.getChildAt(0).click(R.id.multi_photo_item_remove_button)
            // Removing an image takes effect at once, leaving the second photo.
            assertEquals(1, images.childCount)

            // the user leaves the app and comes back while the expense is still being sent
            synchronized(server) {
                view.click(R.id.expense_create_submit_button)
                controller.pause().resume()
                assertFalse(view.find<View>(R.id.expense_create_submit_button).isEnabled)
            }
            // The expense appears once the monitor is released and the request completes.
            val expense = waitFor { server.list("expenses").firstOrNull() }
            // The stub's stored numbers are Doubles, so id 1 is compared as 1.0.
            assertEquals(1.0, expense["typeId"])
            assertEquals(1.0, expense["userId"])
            assertEquals("Lunch", expense["title"])
            assertEquals("With a client", expense["description"])
            // The date defaults to today.
            assertEquals(LocalDate.now().toString(), expense["date"])
            assertEquals(12.5, expense["total"])
            // The receipt type sends no hours.
            assertEquals(null, expense["hours"])
            @Suppress("UNCHECKED_CAST")
            val documents = server.data["expenseDocuments"] as Map<String, Map<String, Any?>>
            // imageNames holds a single name, that of the photo left after the removal, and that
            // name keys the stored document.
            val document = documents.getValue((expense["imageNames"] as List<*>).single() as String)
            // The photo arrives as image/jpeg although PNG files were picked.
            assertEquals("image/jpeg", document["mimeType"])
            assertTrue((document["content"] as String).isNotEmpty())
            waitUntil { activity.navController.currentDestination?.id == R.id.main_expenses_overview_fragment }
        }
    }

    /**
     * typeId 2 is the hourly type, so the detail shows "Overtime" and hours. imageNames points at
     * r.png in the server's documents.
     */
    private fun expenseJson(id: Int, canDelete: Boolean, userId: Int = 1) = """{"id": $id, "userId": $userId, "typeId": 2,
        "title": "Night shift", "description": "Server update", "imageNames": ["r.png"], "date": "2024-03-01", "hours": 3,
        "total": 75, "currency": "EUR", "reason": "Missing signature", "canDelete": $canDelete}"""

    /** Each row of the list as text: "label: value", the title alone, or "image" once the image has loaded. */
    private fun rows(list: RecyclerView): List<String> {
        // Creating and binding a holder for every position reads rows the RecyclerView has not
        // laid out, whatever fits on screen.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            // The row's view type decides its text: a plain TextView is shown as is, an ImageView
            // waits for its bitmap, and any other row must hold a label and a text.
            when (val row = holder.itemView) {
                is TextView -> row.text.toString()
                is ImageView -> waitFor { (row.drawable as? BitmapDrawable)?.bitmap }.let { "image" }
                else -> row.text(R.id.expense_detail_labeled_label) + ": " + row.text(R.id.expense_detail_labeled_text)
            }
        }
    }

    @Test
    fun detailListsTheRowsInOrderAndDeletesOnlyWhatTheServerAllows() {
        startServer(data(expenses = "[${expenseJson(5, false)}, ${expenseJson(6, true)}]")).use { server ->
            val activity = launch(server)
            // bundleOf with 5L stores the id as a Long.
            val locked = activity.open<DetailFragment>(R.id.main_expenses_detail_fragment, bundleOf("id" to 5L)).requireView()
            val list = locked.find<RecyclerView>(R.id.expense_detail_recycler_view)
            // The list fills only after the expense has loaded.
            waitUntil { list.adapter!!.itemCount > 0 }
            assertEquals(
                listOf(
                    "Overtime", "Title: Night shift", "Description: Server update", "image", "Date: Mar 1, 2024",
                    "Hours: 3", "Amount: €75.00", "Reason for rejection: Missing signature"
                ),
                rows(list)
            )
            // canDelete false hides the delete button.
            assertEquals(View.GONE, locked.find<View>(R.id.expense_detail_delete_button).visibility)

            // the server refuses once the expense can no longer be deleted, then deletes it
            val deletable = activity.open<DetailFragment>(R.id.main_expenses_detail_fragment, bundleOf("id" to 6L))
            // With canDelete true, the button shows once the expense has loaded.
            waitUntil { deletable.requireView().find<View>(R.id.expense_detail_delete_button).visibility == View.VISIBLE }
            // the expense is loaded once: the view made again on the way back shows the button too
            activity.create(receiptType)
            // Popping back returns to the same deletable fragment, whose view was built again, so
            // deletable.view is read anew.
            activity.navController.popBackStack()
            // isShown waits until the rebuilt view is attached and the button visible.
            val delete = waitFor { deletable.view?.findViewById<View>(R.id.expense_detail_delete_button)?.takeIf { it.isShown } }
            // list("expenses")[1] is expense 6 in the stub's live data. Changing canDelete after
            // the screen loaded affects only the delete request.
            server.list("expenses")[1]["canDelete"] = false
            delete.performClick()
            activity.waitForSnackbar("The expense couldn't be deleted.")
            // After the refusal the button is enabled again, so the same button can be clicked
            // once more.
            waitUntil { delete.isEnabled }

            server.list("expenses")[1]["canDelete"] = true
            delete.performClick()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_expenses_overview_fragment }
            // Only expense 5 is left on the server.
            assertEquals(listOf(5.0), server.list("expenses").map { it["id"] })
        }
    }

    @Test
    fun serverErrorsShowTheirSnackbars() {
        // No currencies, and the only expense belongs to user 2.
        startServer(data(currencies = "[]", expenses = "[${expenseJson(7, true, userId = 2)}]")).use { server ->
            val activity = launch(server)
            // another user's expense
            activity.open<DetailFragment>(R.id.main_expenses_detail_fragment, bundleOf("id" to 7L))
            // Loading fails, and the test goes on from the same screen without waiting for
            // navigation.
            activity.waitForSnackbar("The expense couldn't be loaded.")

            // no currency: CHF stays
            val view = activity.create(receiptType.copy(id = 9))
            activity.waitForSnackbar("The currency couldn't be loaded. CHF is used.")
            // With no currency from the server, CHF stays in the suffix.
            assertEquals("CHF", view.suffix())

            // an expense type the server doesn't know
            view.type(R.id.expense_create_title_text_input_edit_text, "Lunch")
            view.type(R.id.expense_create_amount, "10")
            // The form passes local checks, so the button stays disabled after the click; the
            // rejection comes from the server.
            assertFalse(view.submitRejected())
            activity.waitForSnackbar("The expense was rejected.")

            // Closing the server makes the next submit fail to reach it.
            server.close()
            view.click(R.id.expense_create_submit_button)
            activity.waitForSnackbar("The expense couldn't be sent.")
        }
    }
}
