/*
 * Displays an expense as a RecyclerView of typed rows; each ExpenseDetailElement subclass maps to
 * a view type, and the two labeled kinds share one layout that differs only in orientation. Image
 * rows start a coroutine in the adapter's MainScope. It downloads the bitmap with OkHttp on the IO
 * dispatcher and sets it on the main thread. Each holder remembers its image job, so a rebind
 * cancels a download meant for the previous element, and detaching from the RecyclerView cancels
 * all running downloads.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.detail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.databinding.ExpenseDetailImageItemBinding
import ch.garrenia.zeiterfassung.databinding.ExpenseDetailLabeledItemBinding
import ch.garrenia.zeiterfassung.databinding.ExpenseDetailTitleItemBinding
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Shows the rows of an expense; images are downloaded with the element's access token.
 */
class ExpenseDetailsAdapter(
    private val elements: List<ExpenseDetailElement>,
) : RecyclerView.Adapter<ExpenseDetailsAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The download started for the element this holder last showed; it stays null until an
         * image row is bound.
         */
        var imageJob: Job? = null
    }

    /**
     * Runs on the main dispatcher, so the code after withContext touches views on the UI thread.
     */
    private val scope = MainScope()

    override fun getItemCount(): Int = elements.size

    override fun getItemViewType(position: Int): Int = when (elements[position]) {
        is ExpenseDetailElement.Title -> TYPE_TITLE
        is ExpenseDetailElement.Labeled -> TYPE_LABELED
        is ExpenseDetailElement.LabeledLong -> TYPE_LABELED_LONG
        is ExpenseDetailElement.Image -> TYPE_IMAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(
            when (viewType) {
                TYPE_TITLE -> ExpenseDetailTitleItemBinding.inflate(inflater, parent, false).root
                TYPE_IMAGE -> ExpenseDetailImageItemBinding.inflate(inflater, parent, false).root
                else -> ExpenseDetailLabeledItemBinding.inflate(inflater, parent, false).root.apply {
                    // a long value goes below its label
                    orientation = if (viewType == TYPE_LABELED_LONG) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                }
            }
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Cancelled before every bind, whatever the new row type, so a late bitmap never lands in
        // a holder that now shows another element.
        holder.imageJob?.cancel()
        when (val element = elements[position]) {
            is ExpenseDetailElement.Title -> (holder.view as TextView).text = element.text
            is ExpenseDetailElement.Labeled -> bindLabeled(holder, element.label, element.text)
            is ExpenseDetailElement.LabeledLong -> bindLabeled(holder, element.label, element.text)
            is ExpenseDetailElement.Image -> {
                val imageView = holder.view as ImageView
                imageView.contentDescription = element.description
                // Cleared first, so a recycled image row does not show the previous image while
                // the new one loads.
                imageView.setImageDrawable(null)
                holder.imageJob = scope.launch {
                    // A null result from a failed request or undecodable data sets no bitmap,
                    // which leaves the view empty.
                    imageView.setImageBitmap(withContext(Dispatchers.IO) { loadBitmap(element) })
                }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels only the children, so the scope stays usable if the adapter is attached again.
        scope.coroutineContext.cancelChildren()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun bindLabeled(holder: ViewHolder, label: Int, text: String) {
        // bind looks the views up again on each call rather than keeping a binding in the holder.
        val binding = ExpenseDetailLabeledItemBinding.bind(holder.view)
        binding.expenseDetailLabeledLabel.setText(label)
        binding.expenseDetailLabeledText.text = text
    }

    /**
     * Returns null on a non-2xx response, on an IOException, or on data BitmapFactory cannot
     * decode. A Bearer Authorization header is added only when the element has a token.
     */
    private fun loadBitmap(image: ExpenseDetailElement.Image): Bitmap? = try {
        val request = Request.Builder()
            .url(image.url)
            .apply { image.accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response and its body after decoding, also when the result is null.
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) BitmapFactory.decodeStream(response.body?.byteStream()) else null
        }
    } catch (e: IOException) {
        if (Timber.treeCount > 0) Timber.w(e, "couldn't load expense image.")
        null
    }

    private companion object {
        const val TYPE_TITLE = 0
        const val TYPE_LABELED = 1
        const val TYPE_LABELED_LONG = 2
        const val TYPE_IMAGE = 3

        /**
         * One client shared by all adapter instances and created on the first image load, so
         * connections are pooled across lists.
         */
        val httpClient by lazy { OkHttpClient() }
    }
}
