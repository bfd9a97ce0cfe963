/*
 * Shows one expense, fetched remotely by the id from the navigation arguments, as rows in a
 * RecyclerView, and lets the user delete it when the expense allows. Loading starts in onCreate
 * and may finish before or after the view exists, so view updates go through the nullable binding,
 * and onResume repeats the delete-button setup from the stored expense. The rows are kept in
 * expenseDetailElements, the list object handed to the adapter built in onViewCreated. Deletion
 * runs in the view's lifecycle scope and navigates away on success; on failure it shows a snackbar
 * and restores the button. If the user is deactivated during loading or deleting, the main
 * activity logs out.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.detail

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.data.expenses.Expense
import ch.garrenia.zeiterfassung.databinding.FragmentExpenseDetailBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.helper.UIDateFormatProvider
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.text.NumberFormat
import java.util.Currency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DetailFragment : MainActivityFragment() {

    /**
     * Read through expenseId on each access, so it can be used only once the fragment has its
     * arguments, from onCreate onward.
     */
    private val args: DetailFragmentArgs by navArgs()
    private val expenseId: Long
        get() = args.id
    private val dateFormatter by UIDateFormatProvider.getMediumDateFormatterLazy()
    /**
     * Uses the default locale. updateList clones it before setting a currency, so this shared
     * instance keeps its own currency.
     */
    private val currencyFormat by lazy {
        NumberFormat.getCurrencyInstance()
    }
    /**
     * Cleared and refilled in place by updateList, so it stays the same list object that
     * setupRecyclerView passed to the adapter.
     */
    private val expenseDetailElements = mutableListOf<ExpenseDetailElement>()

    private var binding: FragmentExpenseDetailBinding? = null
    /**
     * Kept across view recreation, unlike binding and adapter. onResume and the delete click read
     * it.
     */
    private var expense: Expense? = null
    private var adapter: ExpenseDetailsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Started here rather than in onViewCreated so it runs once per fragment instance, not
        // again each time the view is recreated.
        loadExpenseDetail(expenseId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentExpenseDetailBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.apply {
            setupRecyclerView(expenseDetailRecyclerView)
            setupDeleteButton(expenseDetailDeleteButton)
        }
    }

    override fun onResume() {
        super.onResume()

        // Restores the delete button for a recreated view, or for a load that finished before the
        // view existed, because updateDeleteButtonVisibility runs only once per load.
        binding?.expenseDetailDeleteButton?.isEnabled = expense?.canDelete ?: false
        expense?.let { updateDeleteButtonVisibility(it) }
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment holds no reference to the destroyed view hierarchy,
        // which the adapter holds as its observer.
        binding = null
        adapter = null

        super.onDestroyView()
    }

    /**
     * Runs in the fragment's scope, not the view's, so it can finish while no view exists. In that
     * case every binding? step does nothing, and onResume later applies the stored expense.
     */
    private fun loadExpenseDetail(id: Long) = lifecycleScope.launch newJob@{
        mainActivity?.setLoadingScreenVisibility(true)

        val expenseResult = try {
            // Only these three exception types are handled here. Any other exception from
            // fetchExpense is not caught in this block.
            withContext(Dispatchers.IO) { fetchExpense(id) }
        } catch (exception: IOException) {
            withContext(Dispatchers.Main) { loadingFailed(exception) }
            return@newJob
        } catch (exception: JsonDataException) {
            withContext(Dispatchers.Main) { loadingFailed(exception) }
            return@newJob
        } catch (exception: UserDeactivatedException) {
            // A deactivated user gets a logout instead of the error snackbar.
            if (Timber.treeCount > 0) Timber.i(exception, "user deactivated")
            mainActivity?.logout()
            return@newJob
        }

        // fetchExpense gives null when there is no application or repository manager, or when the
        // repository returns null.
        if (expenseResult == null) {
            withContext(Dispatchers.Main) { loadingFailed() }
            return@newJob
        }

        // Stored before the UI updates, so onResume and the delete click can see it.
        expense = expenseResult
        updateList(expenseResult)
        updateDeleteButtonVisibility(expenseResult)
        loadingFinished()
    }

    /**
     * exception is null when the failure is a null result rather than a thrown error.
     */
    private fun loadingFailed(exception: Exception? = null) {
        if (Timber.treeCount > 0) Timber.e(exception, "couldn't load expense content.")
        // Without a view no snackbar appears, but the loading screen is still hidden below.
        binding?.apply {
            Snackbar.make(
                this.root,
                R.string.expense_detail_error_load_expense,
                Snackbar.LENGTH_LONG
            ).show()
        }
        loadingFinished()
    }

    private fun loadingFinished() {
        mainActivity?.setLoadingScreenVisibility(false)
    }

    private suspend fun updateList(expense: Expense) {
        // Cleared first so that a repeated call replaces the rows instead of appending duplicates.
        expenseDetailElements.clear()

        // Cloned because NumberFormat is mutable and setting the currency on the lazy instance
        // would change it for every later use. Currency.getInstance throws
        // IllegalArgumentException for a code that is not a known ISO 4217 code.
        val currencyFormatter = currencyFormat.clone() as NumberFormat
        currencyFormatter.currency = Currency.getInstance(expense.currency)

        // A token is fetched only when there is at least one image, and that single token is
        // shared by all image rows.
        val accessToken = if (expense.imageNames.isEmpty()) {
            null
        } else {
            getAccessToken()
        }

        // Row order is type name, title, description, images, date, hours, amount, then rejection
        // reason. The type row and the amount row are always added; the others are skipped when
        // null or empty.
        expenseDetailElements.add(ExpenseDetailElement.Title(expense.type.name))
        if (!expense.title.isNullOrEmpty()) {
            expenseDetailElements.add(
                ExpenseDetailElement.LabeledLong(R.string.general_title_label, expense.title)
            )
        }
        if (!expense.description.isNullOrEmpty()) {
            expenseDetailElements.add(
                ExpenseDetailElement.LabeledLong(
                    R.string.general_description_label,
                    expense.description
                )
            )
        }
        expense.imageNames.forEach { imageName ->
            expenseDetailElements.add(
                ExpenseDetailElement.Image(
                    getCompleteImageUrl(imageName),
                    accessToken,
                    getString(R.string.expense_detail_image_description)
                )
            )
        }
        expense.date?.let { date ->
            expenseDetailElements.add(
                ExpenseDetailElement.Labeled(
                    R.string.general_date_label,
                    dateFormatter.format(date)
                )
            )
        }
        expense.hours?.let { hours ->
            expenseDetailElements.add(
                ExpenseDetailElement.Labeled(
                    R.string.expense_detail_hours_label,
                    hours.toString()
                )
            )
        }
        expenseDetailElements.add(
            ExpenseDetailElement.Labeled(
                R.string.expense_detail_amount_label,
                currencyFormatter.format(expense.total)
            )
        )
        if (!expense.reason.isNullOrEmpty()) {
            expenseDetailElements.add(
                ExpenseDetailElement.LabeledLong(
                    R.string.expense_detail_rejection_reason_label,
                    expense.reason
                )
            )
        }

        // Posted to the recycler view's queue so the notify runs on the UI thread. If there is no
        // view yet, nothing is posted, and the adapter created later in onViewCreated starts from
        // the filled list.
        binding?.expenseDetailRecyclerView?.post {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns null when there is no application or repository manager, when the user is not logged
     * in locally, or when the user is deactivated. Other exceptions from loadValidAccessToken are
     * not caught here.
     */
    private suspend fun getAccessToken(): String? {
        return intranetApplication
            ?.repositoryManager
            ?.takeIf { it.checkIsLoggedInLocal() }
            ?.let {
                @Suppress("SwallowedException")
                try {
                    it.loadValidAccessToken()
                } catch (exception: UserDeactivatedException) {
                    if (Timber.treeCount > 0) Timber.i(exception, "User deactivated.")
                    null
                }
            }
    }

    /**
     * Slashes at the end of the base URL are trimmed so exactly one slash comes before "api".
     * Without a repository manager, the bare image name is returned unchanged.
     */
    private fun getCompleteImageUrl(imageName: String): String {
        val baseUrl = intranetApplication
            ?.repositoryManager
            ?.baseUrl
            ?: return imageName

        return baseUrl.toString().trimEnd('/') + "/api/app/expense_documents/" + imageName
    }

    /**
     * Shows and enables the button only when canDelete is true. The list's bottom padding switches
     * between two dimensions to match, while its start, top and end padding stay as they were.
     */
    private fun updateDeleteButtonVisibility(expense: Expense) {
        binding?.apply {
            expenseDetailDeleteButton.apply {
                visibility = if (expense.canDelete) View.VISIBLE else View.GONE
                isEnabled = expense.canDelete
            }
            expenseDetailRecyclerView.apply {
                val desiredPaddingBottom = resources.getDimensionPixelOffset(
                    if (expense.canDelete) R.dimen.expense_detail_recycler_view_padding_bottom
                    else R.dimen.expense_detail_recycler_view_gone_padding_bottom
                )
                setPaddingRelative(
                    paddingStart,
                    paddingTop,
                    paddingEnd,
                    desiredPaddingBottom
                )
            }

        }
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, adapter refers to the RecyclerView's property, so the fragment's field
            // is set through the qualified this in also. updateList needs that field to notify the
            // adapter.
            adapter = ExpenseDetailsAdapter(expenseDetailElements).also {
                this@DetailFragment.adapter = it
            }
        }
    }

    private fun setupDeleteButton(button: Button) {
        button.apply {
            // Bound to the view's lifecycle owner, so the progress state is tied to this view, not
            // to the fragment.
            this@DetailFragment.viewLifecycleOwner.bindProgressButton(this)
            setOnClickListener {
                // Ignores taps while a delete is pending or when deleting is not allowed.
                if (!it.isEnabled) return@setOnClickListener

                // Null while loading has not finished or after it failed.
                val expenseId = expense?.id
                if (expenseId == null) {
                    if (Timber.treeCount > 0) Timber.w("no expense available.")
                    binding?.apply {
                        Snackbar.make(
                            this.root,
                            R.string.expense_detail_error_delete,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                    return@setOnClickListener
                }

                // Disabled before launching so a second tap is ignored until deleteFailed
                // re-enables the button.
                it.isEnabled = false
                showProgress { progressColor = Color.WHITE }

                deleteExpense(expenseId)
            }
        }
    }

    /**
     * launchWhenCreated in the view's scope cancels the job when the view is destroyed, so
     * navigation never runs against a destroyed view.
     */
    private fun deleteExpense(id: Long) = viewLifecycleOwner.lifecycleScope.launchWhenCreated {

        val deleteResult = try {
            withContext(Dispatchers.IO) { deleteExpenseRemote(id) }
        } catch (exception: IOException) {
            withContext(Dispatchers.Main) { deleteFailed(exception) }
            return@launchWhenCreated
        } catch (exception: JsonDataException) {
            withContext(Dispatchers.Main) { deleteFailed(exception) }
            return@launchWhenCreated
        } catch (exception: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(exception, "user deactivated")
            mainActivity?.logout()
            return@launchWhenCreated
        }

        // Checking != true treats both false and null, where null means there is no repository, as
        // a failed delete.
        if (deleteResult != true) {
            withContext(Dispatchers.Main) { deleteFailed() }
            return@launchWhenCreated
        }

        // On success the button keeps its progress state because the screen is left.
        findNavController().navigate(DetailFragmentDirections.actionExpenseDeleted())
    }

    private fun deleteFailed(exception: Exception? = null) {
        if (Timber.treeCount > 0) Timber.e(exception, "couldn't delete the expense")
        binding?.apply {
            Snackbar.make(
                this.root,
                R.string.expense_detail_error_delete,
                Snackbar.LENGTH_LONG
            ).show()
            // Re-enabled only if the expense still allows deletion. hideProgress puts the delete
            // label back in place of the spinner.
            expenseDetailDeleteButton.isEnabled = expense?.canDelete ?: false
            expenseDetailDeleteButton.hideProgress(R.string.expense_detail_delete_button)
        }
    }

    /**
     * Null when there is no application or repository manager.
     */
    private suspend fun fetchExpense(id: Long): Expense? =
        intranetApplication?.repositoryManager?.loadExpenseRemote(id)

    /** Null, not false, when there is no repository. */
    private suspend fun deleteExpenseRemote(id: Long): Boolean? =
        intranetApplication?.repositoryManager?.deleteExpenseRemote(id)
}
