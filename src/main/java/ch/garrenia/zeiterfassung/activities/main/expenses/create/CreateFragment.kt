/*
 * Screen for creating one expense of the type passed as a navigation argument. The type's flags
 * decide which fields show, and its rate can prefill the amount. The user picks a date and photos,
 * then sends. onCreate starts with CHF as the currency and formatter, then loads currencies in
 * lifecycleScope; the first result replaces CHF and the amount text is reformatted. Tapping send
 * disables the button and runs sendExpense, which parses and validates the fields, writes
 * compressed JPEG copies of the photos to the cache, calls the repository, deletes the copies
 * after each outcome of that call, and then either navigates away or re-enables the button with a
 * snackbar. The binding exists only between onCreateView and onDestroyView, so later work reaches
 * views through binding?.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.create

import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.data.FileContainer
import ch.garrenia.zeiterfassung.data.expenses.CalculationType
import ch.garrenia.zeiterfassung.data.expenses.ExpenseCurrency
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType
import ch.garrenia.zeiterfassung.databinding.FragmentExpenseCreateBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.helper.DecimalParseHelper
import ch.garrenia.zeiterfassung.helper.UIDateFormatProvider
import ch.garrenia.zeiterfassung.multiphoto.MultiPhotoHandler
import com.github.razir.progressbutton.ProgressParams
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.isProgressActive
import com.github.razir.progressbutton.showProgress
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.squareup.moshi.JsonDataException
import java.io.File
import java.io.IOException
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import kotlin.math.pow
import kotlin.math.round
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

@Suppress("ClassOrdering")
class CreateFragment : MainActivityFragment() {

    /**
     * expenseType can be null. Its flags are always read as "== true" or "!= true", so a null type
     * acts like a type with every flag off, and sendExpense refuses it at its first check.
     */
    private val args: CreateFragmentArgs by navArgs()
    private val expenseType: ExpenseType?
        get() = args.type

    /**
     * Set in onCreateView and cleared in onDestroyView. Coroutines that outlive the view then find
     * null and skip their UI work instead of touching destroyed views.
     */
    private var binding: FragmentExpenseCreateBinding? = null

    /**
     * Lifecycle events are passed on to it in order: bindView, onViewCreated, onResume,
     * unbindView, destroy. Its images list is what sendExpense compresses and uploads.
     */
    private val multiPhotoHandler: MultiPhotoHandler = MultiPhotoHandler(this)
    private val dateFormatter: DateTimeFormatter by UIDateFormatProvider
        .getMediumDateFormatterLazy()

    /**
     * Assigned in setupDateElement during onViewCreated. sendExpense checks isInitialized and
     * treats an unset date as an invalid input.
     */
    private lateinit var date: LocalDate
    /**
     * currency and currencyFormatter are replaced together, and the formatter's digits follow
     * currency.code. For CHF, with 2 default fraction digits, 12.5 is shown as "12.50" with the
     * default locale's separators.
     */
    private lateinit var currency: ExpenseCurrency
    private lateinit var currencyFormatter: NumberFormat
    /**
     * Stays null until setupDatePickerDialog runs, so a tap on the date before that shows nothing.
     */
    private var datePickerDialog: DatePickerDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A starting currency gives the amount field a code and a formatter before the remote list
        // arrives. It is also kept when loading fails, and the error message names it.
        val fallbackCurrency = Currency.getInstance("CHF")

        currency = ExpenseCurrency(
            fallbackCurrency.currencyCode,
            fallbackCurrency.symbol,
        )

        currencyFormatter = NumberFormat.getInstance().apply {
            minimumFractionDigits = fallbackCurrency.defaultFractionDigits
            maximumFractionDigits = fallbackCurrency.defaultFractionDigits
        }

        // Starts before the view exists. If the result comes first, updateCurrency only replaces
        // the fields, and onViewCreated and setupAmountEditText then read the new currency and
        // formatter.
        loadCurrency()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        binding = FragmentExpenseCreateBinding
            .inflate(inflater, container, false)

        // The !! cannot fail here because binding was assigned on the line before.
        multiPhotoHandler.bindView(binding!!.expenseCreateMultiPhotoLayout)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views added to hideKeyboardViews are removed again in onDestroyView, so the list never
        // holds views of a destroyed layout.
        binding?.let { binding ->

            hideKeyboardViews.add(binding.expenseCreateTitleTextInputEditText)
            hideKeyboardViews.add(binding.expenseCreateDescriptionTextInputEditText)
            hideKeyboardViews.add(binding.expenseCreateDate)
            hideKeyboardViews.add(binding.expenseCreateHours)
            hideKeyboardViews.add(binding.expenseCreateAmount)

            setupDateTextView(binding.expenseCreateDate)
            setupHoursEditText(binding.expenseCreateHoursLayout, binding.expenseCreateHours)
            // Runs after the formatter is chosen, so the placeholder and the zero it writes use
            // whichever currency is current at this moment.
            setupAmountEditText(binding.expenseCreateAmountLayout, binding.expenseCreateAmount)
            setupSendButton(binding.expenseCreateSubmitButton)

            // Matches the suffix to the current currency. updateCurrency replaces it through
            // applyCurrencyToAmount if the remote list arrives later.
            binding.expenseCreateAmountLayout.suffixText = currency.code
        }

        multiPhotoHandler.onViewCreated()

        setVisibilitiesByType()
        setupDateElement()

        // Prefills the amount from the type's rate. A daily rate is shown as is. An hourly rate
        // starts at rate × 0 and is recomputed by the hours watcher: a rate of 25.0 with 3 typed
        // hours gives 75.0, shown as "75.00".
        expenseType?.let {
            when (it.calculationType) {
                CalculationType.DAILY_RATE -> updateAmountTextView(it.rate)

                CalculationType.HOURLY_RATE -> updateAmountTextView(it.rate, 0)

                CalculationType.UNKNOWN -> {
                    // Don't change text
                }

                null -> {
                    // Don't change text
                }
            }
        }

        expenseType?.name?.let { mainActivity?.setActionBarTitle(it) }
    }

    override fun onResume() {
        super.onResume()

        multiPhotoHandler.onResume()

        // The button stays disabled while its progress is showing. Otherwise it is enabled again,
        // so a disabled state left from a finished send does not persist across a pause and
        // resume.
        binding?.expenseCreateSubmitButton?.let {
            it.isEnabled = !it.isProgressActive()
        }
    }

    /**
     * Views are released before binding is cleared, because unbinding and clearing still work on
     * the old layout.
     */
    override fun onDestroyView() {
        hideKeyboardViews.clear()
        multiPhotoHandler.unbindView()
        binding = null

        super.onDestroyView()
    }

    override fun onDestroy() {
        multiPhotoHandler.destroy()

        super.onDestroy()
    }

    /**
     * Shows the loading screen and fetches on the IO dispatcher. IOException and JsonDataException
     * keep the fallback with an error, a deactivated user is logged out, and other exceptions are
     * not caught here. A null result, which means there is no repository, and an empty list are
     * also treated as failures without an exception. Only the first currency of a list is used.
     */
    private fun loadCurrency() = lifecycleScope.launch {
        mainActivity?.setLoadingScreenVisibility(true)

        val currencies = try {
            withContext(Dispatchers.IO) {
                fetchCurrencies(fragment = this@CreateFragment)
            }
        } catch (e: IOException) {
            withContext(Dispatchers.Main) { loadingFailed(e) }
            return@launch
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) { loadingFailed(e) }
            return@launch
        } catch (e: UserDeactivatedException) {
            // This path returns without calling loadingFinished, leaving the loading screen to
            // logout.
            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")

            mainActivity?.logout()
            return@launch
        }

        if (currencies.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                loadingFailed()
            }
            return@launch
        }

        currency = currencies.first()

        updateCurrency(currency)

        loadingFinished()
    }

    /**
     * The currency is not changed here, so the log message and the snackbar name the code still in
     * use. The snackbar appears only while a view exists, and the loading screen is hidden either
     * way.
     */
    private fun loadingFailed(exception: Exception? = null) {
        if (Timber.treeCount > 0) Timber.e(
            exception,
            "couldn't load expense currency. ${currency.code} gets used instead.",
        )

        val errorText = getString(
            R.string.expense_create_error_load_currency,
            currency.code,
        )

        binding?.let {
            Snackbar.make(it.root, errorText, Snackbar.LENGTH_LONG).show()
        }

        loadingFinished()
    }

    private fun loadingFinished() {
        mainActivity?.setLoadingScreenVisibility(false)
    }

    /**
     * Keeps the old formatter so the field's text, written in the old format, can still be parsed,
     * with the default-locale format tried next. An editable amount that is 0 or unreadable
     * becomes empty so the placeholder shows. A computed amount is reformatted, or becomes zero.
     * Example: "12.75" under CHF, switching to a code with 0 fraction digits, becomes "13".
     */
    private suspend fun updateCurrency(newCurrency: ExpenseCurrency) {

        val expenseTypeWithAmount = expenseType?.requiresAmount == true

        val previousCurrencyFormatter = currencyFormatter

        currency = newCurrency

        currencyFormatter = NumberFormat.getInstance().apply {

            // Currency.getInstance throws IllegalArgumentException for a code that
            // java.util.Currency does not know. Nothing here catches it, so it ends the coroutine
            // before loadingFinished.
            val javaCurrency = Currency.getInstance(this@CreateFragment.currency.code)
            minimumFractionDigits = javaCurrency.defaultFractionDigits
            maximumFractionDigits = javaCurrency.defaultFractionDigits
        }

        binding?.let { binding ->

            val previousAmountText = binding.expenseCreateAmount.text

            val parsedPreviousAmount = previousAmountText?.toString()?.let { text ->
                DecimalParseHelper.parseToDoubleOrNull(
                    decimalString = text,
                    formatters = arrayOf(
                        previousCurrencyFormatter,
                        NumberFormat.getInstance(),
                    ),
                )
            }

            // Becomes the placeholder of the amount field, so an empty field still shows zero in
            // the new currency's format.
            val zeroAmountText = currencyFormatter.format(0.0)

            val newAmountText = if (expenseTypeWithAmount) {
                parsedPreviousAmount?.let { previousAmount ->
                    if (previousAmount == 0.0) {
                        ""
                    } else {
                        currencyFormatter.format(previousAmount)
                    }
                } ?: ""
            } else {
                currencyFormatter.format(parsedPreviousAmount ?: 0.0)
            }

            if (Timber.treeCount > 0) Timber.d(
                "previousAmountText: $previousAmountText, parsed: $parsedPreviousAmount, " +
                    "newAmountText: $newAmountText"
            )

            // Writes to the views on the main dispatcher, after all parsing and formatting is
            // done.
            withContext(Dispatchers.Main) {
                applyCurrencyToAmount(binding, newCurrency, newAmountText, zeroAmountText)
            }
        }
    }

    private fun setupDateTextView(dateTextView: TextView) {

        dateTextView.setOnClickListener {

            if (Timber.treeCount > 0) Timber.v("date clicked")

            datePickerDialog?.show()
        }
    }

    private fun setupHoursEditText(
        hoursLayout: TextInputLayout,
        hoursEditText: EditText,
    ) {

        // A type without hours gets a fixed "0". The watcher is added after that assignment, so
        // the prefill does not trigger a recomputation. sendExpense does not check hours for such
        // a type.
        hoursLayout.placeholderText = "0"

        if (expenseType?.requiresHours != true) {
            hoursEditText.text = SpannableStringBuilder("0")
        }

        hoursEditText.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                override fun afterTextChanged(editable: Editable?) {

                    val currentExpenseType = expenseType
                    if (currentExpenseType?.calculationType == CalculationType.HOURLY_RATE) {

                        // Empty or non-integer text such as "2.5" counts as 0 hours, so the amount
                        // shows zero instead of keeping a stale product.
                        val newHours = editable?.toString()?.toIntOrNull() ?: 0

                        updateAmountTextView(currentExpenseType.rate, newHours)
                    }
                }
            }
        )
    }

    private fun setupAmountEditText(
        amountLayout: TextInputLayout,
        amountEditText: EditText,
    ) {

        amountLayout.placeholderText = currencyFormatter.format(0.00)

        // A disabled amount field shows an explicit zero. A required one stays empty so the user
        // sees the placeholder and must type a value.
        if (expenseType?.requiresAmount != true) {
            amountEditText.text = SpannableStringBuilder(currencyFormatter.format(0.00))
        }
    }

    private fun setupSendButton(sendButton: Button) {

        // Ties the progress drawable to the view's lifecycle, so it stops when the view is
        // destroyed.
        viewLifecycleOwner.bindProgressButton(sendButton)

        sendButton.setOnClickListener {

            // Guards against a second tap while a send is running. sendFailed enables the button
            // again, and so does onResume while no send is running.
            if (!it.isEnabled) return@setOnClickListener

            it.isEnabled = false
            sendButton.showProgress(sendButtonProgress)

            sendExpense()
        }
    }

    /**
     * The receipt flag controls both the receipt group and whether title and description can be
     * edited. The hours and amount flags control their own fields.
     */
    private fun setVisibilitiesByType() {

        val currentExpenseType = expenseType

        val expenseTypeWithProof = currentExpenseType?.requiresReceipt == true
        val expenseTypeWithHours = currentExpenseType?.requiresHours == true
        val expenseTypeWithAmount = currentExpenseType?.requiresAmount == true

        binding?.expenseCreateReceiptGroup?.visibility =
            if (expenseTypeWithProof) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding?.expenseCreateTitleTextInputEditText?.isEnabled = expenseTypeWithProof
        binding?.expenseCreateDescriptionTextInputEditText?.isEnabled = expenseTypeWithProof

        binding?.expenseCreateHoursGroup?.visibility =
            if (expenseTypeWithHours) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding?.expenseCreateHours?.isEnabled = expenseTypeWithHours

        binding?.expenseCreateAmount?.isEnabled = expenseTypeWithAmount
    }

    private fun setupDateElement() {

        // Today's date is the default, and it is also where the picker opens.
        date = LocalDate.now()

        updateDateTextView(date)

        setupDatePickerDialog(date)
    }

    private fun setupDatePickerDialog(date: LocalDate) {

        // DatePickerDialog months run from 0 to 11 while LocalDate months run from 1 to 12, so
        // March is passed as 2 and a picked 2 becomes withMonth(3). The day is set last because
        // withYear and withMonth clamp an invalid day: from 31 January, picking 28 February first
        // clamps to the 28th, and then the picked day is set.
        datePickerDialog = DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->

                if (Timber.treeCount > 0) {
                    Timber.v("DatePicker onDateSet with year=$year, month=$month, dayOfMonth=$dayOfMonth")
                }

                val newDate = this
                    .date
                    .withYear(year)
                    .withMonth(month + 1)
                    .withDayOfMonth(dayOfMonth)

                this.date = newDate

                updateDateTextView(newDate)
            },
            date.year,
            date.monthValue - 1,
            date.dayOfMonth,
        )
    }

    private fun updateDateTextView(date: LocalDate) {

        binding?.expenseCreateDate?.text = SpannableStringBuilder(dateFormatter.format(date))
    }

    /**
     * A null, infinite or NaN rate is passed on unchanged, without multiplying by hours. Otherwise
     * the amount is rate × hours.
     */
    private fun updateAmountTextView(rate: Double?, hours: Int) {

        if (rate == null || rate.isInfinite() || rate.isNaN()) {
            updateAmountTextView(rate)
        } else {
            updateAmountTextView(rate * hours)
        }
    }

    private fun updateAmountTextView(amount: Double?) {

        binding?.expenseCreateAmount?.let {

            // A null amount writes the literal text "null" into the field.
            val amountText = amount?.let { currencyFormatter.format(it) } ?: "null"

            it.text = SpannableStringBuilder(amountText)
        }
    }

    /**
     * Runs on lifecycleScope. It reads the type, the field texts, the photos and the date, then
     * parses and validates them. It compresses the photos on the IO dispatcher and sends the
     * expense through the repository. On failure it calls sendFailed, which re-enables the button.
     * On success it navigates away.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun sendExpense() = lifecycleScope.launch {

        val currentExpenseType = expenseType

        if (currentExpenseType == null) {
            if (Timber.treeCount > 0) Timber.w("no expense type.")
            sendFailed(R.string.expense_create_error_missing_type)
            return@launch
        }

        val title = binding?.expenseCreateTitleTextInputEditText?.text
        val images = multiPhotoHandler.images
        val description = binding?.expenseCreateDescriptionTextInputEditText?.text
        val date = if (this@CreateFragment::date.isInitialized) this@CreateFragment.date else null
        val hours = binding?.expenseCreateHours?.text
        val amount = binding?.expenseCreateAmount?.text

        if (Timber.treeCount > 0) Timber.d(
            "title: $title, description: $description, date: " +
                "$date, hours: $hours, amount: $amount"
        )

        val parsedHours = hours?.toString()?.toIntOrNull()
        // Parsed with the current currency format first and the default-locale format second. The
        // result is then rounded to the formatter's fraction digits: with 2 digits, 12.347 becomes
        // round(1234.7) / 100 = 12.35.
        val parsedAmount = amount?.toString()
            ?.let {
                DecimalParseHelper.parseToDoubleOrNull(
                    it,
                    arrayOf(
                        currencyFormatter,
                        NumberFormat.getInstance(),
                    ),
                )
            }
            // round to the formatter's maximum decimal places
            ?.let {
                val rounder = 10.0.pow(currencyFormatter.maximumFractionDigits)
                round(rounder * it) / rounder
            }

        if (Timber.treeCount > 0) Timber.d("parsedHours: $parsedHours, parsedAmount: $parsedAmount")

        // upper bound for hours, derived from the hours field's character limit
        val maxHours: Int = 10.0.pow(
            resources.getInteger(R.integer.expense_create_hours_character_limit)
        ).toInt()

        // assign rounded value to text field
        if (null != parsedAmount) {
            // The rounded value is posted back to the field even when validation then fails, so
            // the user sees the amount that would be sent. The runnable formats it at run time
            // with whatever formatter is current then.
            binding?.expenseCreateAmount?.let { editText ->
                editText.post(AmountUpdateRunnable(editText, this@CreateFragment, parsedAmount))
            }
        }

        // A title is required only when a receipt is. The description is never checked.
        val isTitleInvalid = currentExpenseType.requiresReceipt && title.isNullOrEmpty()

        val isDateInvalid = (date == null)

        // A null parsedHours is never in the range. With a character limit of 3, maxHours is 1000
        // and any value from 1 to 1000 passes.
        val isHoursInvalid = currentExpenseType.requiresHours && (parsedHours !in 1..maxHours)

        // A required amount must parse and be above zero. A non-required amount may be zero or
        // unreadable and is sent as it is.
        val isAmountInvalid = currentExpenseType.requiresAmount &&
            (parsedAmount == null || parsedAmount <= 0.0)

        if (isTitleInvalid || isDateInvalid || isHoursInvalid || isAmountInvalid) {

            if (Timber.treeCount > 0) {

                var text = "values invalid. "
                if (isTitleInvalid) { text += "title: $title, " }
                if (isDateInvalid) { text += "date: $date, " }
                if (isHoursInvalid) { text += "hours: $parsedHours, " }
                if (isAmountInvalid) { text += "amount: $parsedAmount, " }

                // At least one flag is true in this branch, so the text ends with ", ", and these
                // last two characters are cut off.
                text = text.substring(
                    startIndex = 0,
                    endIndex = text.length - 2,
                ).also { Timber.i(it) }
            }

            sendFailed(R.string.expense_create_error_invalid_inputs)
            return@launch
        }

        // Each photo is compressed in turn, in list order, on the IO dispatcher. The results are
        // temporary files that this method must delete.
        val compressedImages = images.map {
            withContext(Dispatchers.IO) {
                compressImage(this@CreateFragment, it)
            }
        }

        val isSuccessful = try {
            withContext(Dispatchers.IO) {
                createExpenseRemote(
                    fragment = this@CreateFragment,
                    type = currentExpenseType,
                    title = title,
                    description = description,
                    date = date,
                    hours = parsedHours,
                    amount = parsedAmount,
                    images = compressedImages,
                )
            }
        } catch (e: IOException) {
            // A copy that fails to delete is only logged. return@forEach moves on to the next
            // file, so one failure never stops the others from being deleted. The same loop
            // repeats after every outcome below.
            compressedImages.forEach {
                val isDeleted = try {
                    it.file.delete()
                } catch (deleteException: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                } catch (deleteException: Exception) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                }
                if (!isDeleted) {
                    if (Timber.treeCount > 0) {
                        Timber.w("compressed image couldn't be deleted.")
                    }
                }
            }

            withContext(Dispatchers.Main) { onIoSendError(e, this@CreateFragment) }
            return@launch
        } catch (e: JsonDataException) {
            compressedImages.forEach {
                val isDeleted = try {
                    it.file.delete()
                } catch (deleteException: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                } catch (deleteException: Exception) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                }
                if (!isDeleted) {
                    if (Timber.treeCount > 0) {
                        Timber.w("compressed image couldn't be deleted.")
                    }
                }
            }

            withContext(Dispatchers.Main) { onJsonSendError(e, this@CreateFragment) }
            return@launch
        } catch (e: UserDeactivatedException) {
            compressedImages.forEach {
                val isDeleted = try {
                    it.file.delete()
                } catch (deleteException: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                } catch (deleteException: Exception) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                }
                if (!isDeleted) {
                    if (Timber.treeCount > 0) {
                        Timber.w("compressed image couldn't be deleted.")
                    }
                }
            }

            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")

            // A deactivated user is logged out after the copies are deleted. The button is not
            // re-enabled because the screen is left.
            mainActivity?.logout()
            return@launch
        } catch (e: CancellationException) {
            // The fragment is gone while sending: the copies are deleted before the cancellation
            // goes on.
            compressedImages.forEach { it.file.delete() }
            throw e
        }

        // Both false and null mean the server did not accept the expense. This is a different
        // message from a transport or parsing error.
        if (isSuccessful != true) {
            compressedImages.forEach {
                val isDeleted = try {
                    it.file.delete()
                } catch (deleteException: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                } catch (deleteException: Exception) {
                    if (Timber.treeCount > 0) {
                        Timber.w(deleteException, "compressed image couldn't be deleted.")
                    }
                    return@forEach
                }
                if (!isDeleted) {
                    if (Timber.treeCount > 0) {
                        Timber.w("compressed image couldn't be deleted.")
                    }
                }
            }

            withContext(Dispatchers.Main) { onSendRejected(this@CreateFragment) }
            return@launch
        }

        compressedImages.forEach {
            val isDeleted = try {
                it.file.delete()
            } catch (deleteException: SecurityException) {
                if (Timber.treeCount > 0) {
                    Timber.w(deleteException, "compressed image couldn't be deleted.")
                }
                return@forEach
            } catch (deleteException: Exception) {
                if (Timber.treeCount > 0) {
                    Timber.w(deleteException, "compressed image couldn't be deleted.")
                }
                return@forEach
            }
            if (!isDeleted) {
                if (Timber.treeCount > 0) {
                    Timber.w("compressed image couldn't be deleted.")
                }
            }
        }

        if (Timber.treeCount > 0) Timber.i("expense successfully created.")

        // The button is not re-enabled here because the fragment is left and taken off the back
        // stack.
        findNavController().navigate(CreateFragmentDirections.actionExpenseCreated())
    }

    /**
     * Shows the error, re-enables the button and restores its label. Without a view nothing is
     * shown, and onResume re-enables the button when the view comes back.
     */
    private fun sendFailed(@StringRes errorTextRes: Int) {

        binding?.let { binding ->

            Snackbar.make(binding.root, errorTextRes, Snackbar.LENGTH_LONG).show()

            binding.expenseCreateSubmitButton.isEnabled = true
            binding.expenseCreateSubmitButton.hideProgress(R.string.expense_create_submit_button)
        }
    }

    /** Writes the rounded amount into the field once the view's message queue gets to it. */
    private class AmountUpdateRunnable(
        private val editText: EditText,
        private val fragment: CreateFragment,
        private val amount: Double,
    ) : Runnable {
        override fun run() {
            // Formats with the fragment's current formatter, so a currency switched after posting
            // still decides the digits shown.
            editText.text = SpannableStringBuilder(fragment.currencyFormatter.format(amount))
        }
    }

    private companion object {
        /** Longer side, in pixels, of the images sent. */
        const val MAX_IMAGE_SIZE = 1920
        /**
         * JPEG quality passed to Bitmap.compress, on its scale from 0 to 100.
         */
        const val IMAGE_QUALITY = 80

        /**
         * Progress colour used by showProgress in setupSendButton.
         */
        val sendButtonProgress: ProgressParams.() -> Unit = { progressColor = Color.WHITE }

        /**
         * Null when there is no application or repository manager. loadCurrency treats this as a
         * failed load.
         */
        suspend fun fetchCurrencies(fragment: CreateFragment): List<ExpenseCurrency>? =
            fragment.intranetApplication?.repositoryManager?.loadExpenseCurrenciesRemote()

        /**
         * A JPEG copy of the image whose longer side is at most about MAX_IMAGE_SIZE; an image that
         * can't be decoded is copied as it is.
         */
        fun compressImage(fragment: CreateFragment, image: FileContainer): FileContainer {
            // The copy goes into the cache directory under a unique name. Deleting it is up to
            // sendExpense.
            val target = File.createTempFile("expense_", ".jpg", fragment.requireContext().cacheDir)
            // inJustDecodeBounds reads only the dimensions and allocates no pixels. If the file
            // cannot be decoded, outWidth and outHeight stay negative and the loop below does not
            // run.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(image.file.path, bounds)
            var sampleSize = 1
            // Doubles the power-of-two sample size while halving again still leaves the longer
            // side at least MAX_IMAGE_SIZE, so the decoded longer side ends up below twice that
            // value. A 4000-pixel side gets 2 (about 2000 pixels), while a 3000-pixel side keeps 1
            // because 1500 is already below 1920.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIZE) sampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(image.file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            // When decoding fails, the file is copied byte for byte and keeps its own mime type.
            if (bitmap == null) {
                image.file.copyTo(target, overwrite = true)
                return FileContainer(target, image.mimeType)
            }
            // The bitmap is recycled after writing to free its pixel memory right away. The result
            // is always labelled image/jpeg.
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, it) }
            bitmap.recycle()
            return FileContainer(target, "image/jpeg")
        }

        /** Null, not false, when there is no repository. */
        suspend fun createExpenseRemote(
            fragment: CreateFragment,
            type: ExpenseType,
            title: Editable?,
            description: Editable?,
            date: LocalDate?,
            hours: Int?,
            amount: Double?,
            images: List<FileContainer>,
        ): Boolean? = fragment.intranetApplication?.repositoryManager?.createExpenseRemote(
            type, title?.toString(), description?.toString(), date, hours, amount, images,
        )

        /**
         * Each of the three handlers logs its case and passes its own message to sendFailed, which
         * also ends the button's progress. They are called on the main dispatcher.
         */
        fun onIoSendError(exception: IOException, fragment: CreateFragment) {
            if (Timber.treeCount > 0) Timber.e(exception, "couldn't send the expense.")
            fragment.sendFailed(R.string.expense_create_error_send)
        }

        fun onJsonSendError(exception: JsonDataException, fragment: CreateFragment) {
            if (Timber.treeCount > 0) Timber.e(exception, "unexpected answer to the expense.")
            fragment.sendFailed(R.string.expense_create_error_send)
        }

        fun onSendRejected(fragment: CreateFragment) {
            if (Timber.treeCount > 0) Timber.w("expense rejected by the server.")
            fragment.sendFailed(R.string.expense_create_error_send_rejected)
        }

        /** Shows the amount in the new currency, with its code as suffix and its zero as placeholder. */
        fun applyCurrencyToAmount(
            binding: FragmentExpenseCreateBinding,
            currency: ExpenseCurrency,
            amountText: String,
            zeroAmountText: String,
        ) {
            // Suffix, placeholder and text are all set in one main-thread step, so the field never
            // shows an amount next to the wrong currency code.
            binding.expenseCreateAmountLayout.suffixText = currency.code
            binding.expenseCreateAmountLayout.placeholderText = zeroAmountText
            binding.expenseCreateAmount.text = SpannableStringBuilder(amountText)
        }
    }
}
