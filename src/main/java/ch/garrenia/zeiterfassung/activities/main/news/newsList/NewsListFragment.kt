/*
 * Shows the news of the chosen categories in a list, lets the user filter by category, and opens a
 * news item's detail screen on tap. When the view is created, checkForNotificationStart first
 * decides whether to jump straight to a news item passed in the arguments. Otherwise
 * loadCategories builds one unapplied Filter per category and then calls loadList, whose
 * addDataToList refills newsElementList, the list the adapter was built with. The filter dialog
 * edits copies of the filters and reloads only on confirm. The selected news id and the
 * notification-start flag live in a view model shared across the news navigation graph.
 */
package ch.garrenia.zeiterfassung.activities.main.news.newsList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.news.Filter
import ch.garrenia.zeiterfassung.activities.main.news.NewsViewModel
import ch.garrenia.zeiterfassung.data.News
import ch.garrenia.zeiterfassung.databinding.FragmentNewsListBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.helper.UIDateFormatProvider

import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/** This fragment generates the overview of news. */
class NewsListFragment : MainActivityFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the coroutines reach it only through
     * binding?.let, so they skip their UI work once the view is gone.
     */
    private var binding: FragmentNewsListBinding? = null

    /**
     * Scoped to the news navigation graph, so other destinations in that graph share it; reading
     * it while that graph is not on the back stack throws IllegalArgumentException, which
     * checkForNotificationStart catches.
     */
    private val newsViewModel: NewsViewModel by navGraphViewModels(R.id.main_nav_graph_news)

    /**
     * Assigned in setupRecyclerView during onCreateView, which runs before loadList notifies it
     * and before any item click.
     */
    private lateinit var adapter: NewsListAdapter

    /** Contains the elements that are displayed in the list. */
    val newsElementList: MutableList<NewsElement> = mutableListOf()
    private val dateFormat by UIDateFormatProvider.getLongDateFormatLazy()

    /** Filter option for news-items. */
    private val filters: MutableList<Filter> = mutableListOf()

    /** Filter-menu item */
    private lateinit var newsFilterItem: MenuItem

    /**
     * Click guard: set in onResume and cleared by the first accepted tap, so a quick double tap
     * navigates only once until the fragment resumes again.
     */
    private var newsClickable = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentNewsListBinding.inflate(inflater, container, false)

        // Runs before the binding is stored, so the adapter exists before any load can start.
        setupRecyclerView(binding.newsListRecyclerView)

        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A true result means the fragment is leaving or forwarding to a news item, so nothing is
        // loaded and no menu is added.
        if (checkForNotificationStart()) return

        mainActivity?.setActionBarVisibility(true)
        // Stays visible until loadList finishes or loading the categories fails.
        mainActivity?.setLoadingScreenVisibility(true)
        this.loadCategories()
        this.setupMenu()
    }

    override fun onResume() {
        super.onResume()
        newsClickable = true
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun openAlertDialog() {
        // Works on copies so that closing with the neutral button leaves the real filters
        // unchanged; each checkbox writes into the copy at its position.
        val tempFilters: List<Filter> = this.filters.map { it.copy() }
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.news_overview_filter_alert_title)
            setMultiChoiceItems(
                tempFilters.map { it.category.name }.toTypedArray(),
                tempFilters.map { it.isApplied }.toBooleanArray()
            ) { _, pos, isChecked -> tempFilters[pos].isApplied = isChecked }

            setPositiveButton(R.string.news_overview_filter_alert_positive_button) { _, _ ->
                this@NewsListFragment.filters.apply {
                    clear()
                    addAll(tempFilters)
                }
                // The icon shows whether any filter is applied; for example, with three categories
                // and only the second checked, filter_applied is shown.
                newsFilterItem.icon = AppCompatResources.getDrawable(
                    requireContext(),
                    if (this@NewsListFragment.filters.any { it.isApplied }) R.drawable.filter_applied
                    else R.drawable.filter
                )
                mainActivity?.setLoadingScreenVisibility(true)
                loadList()
            }

            setNeutralButton(R.string.general_alert_negative_button) { _, _ -> }
        }.show()
    }

    private fun checkForNotificationStart(): Boolean {
        // Guards against running after navigation has already left the news graph, where the
        // graph-scoped view model is unavailable.
        if (findNavController().currentDestination?.parent?.id != R.id.main_nav_graph_news) {
            if (Timber.treeCount > 0) Timber.d("no longer in newsGraph.")
            return true
        }
        // Written back into the arguments so that a recreated fragment finds no id of zero or more
        // and does not forward again.
        val noSavedNewsId = -1L
        val viewModel = try {
            newsViewModel
        } catch (exception: IllegalArgumentException) {
            if (Timber.treeCount > 0) Timber.w(exception, "navigated away from newsGraph after previous check.")
            return true
        }
        // When the flag is already set, the fragment is being shown again after a notification
        // jump, so the code skips the redirect and resets the flag and id below instead of jumping
        // again.
        if (!viewModel.isNotificationStart) {
            val newsId = arguments?.let { NewsListFragmentArgs.fromBundle(it).newsId }
            if (newsId != null && newsId >= 0) {
                viewModel.isNotificationStart = true
                viewModel.selectedNewsId.postValue(newsId)
                arguments?.putLong(NewsListFragmentArgs::newsId.name, noSavedNewsId)
                findNavController().navigate(NewsListFragmentDirections.actionOpenNews())
                return true
            }
        }
        // Clears the flag and id so the next notification start or list tap begins from a clean
        // state.
        viewModel.isNotificationStart = false
        viewModel.selectedNewsId.postValue(null)
        return false
    }

    /** Sets RecyclerView. */
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // Items are looked up by position; getOrNull ignores a position that no longer exists
        // after the list was refilled.
        adapter =
            NewsListAdapter(newsElementList) { newsElementPosition ->
                val newsElement = newsElementList.getOrNull(newsElementPosition)
                if (newsClickable && newsElement != null) {
                    newsClickable = false
                    // Marks the item read locally and hides its indicator before navigating, so
                    // the row already looks read when the user comes back.
                    newsElement.news.isRead = true
                    newsElement.setUnreadIndicatorVisibility(View.GONE)
                    adapter.notifyItemChanged(newsElementPosition)
                    newsPressed(newsElement.news)
                }
            }

        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.adapter = adapter
    }

    /**
     * Each IOException, JsonDataException or null result hides the loading screen and shows a
     * snackbar; UserDeactivatedException logs the user out instead. Only on success are the
     * filters rebuilt and the list loaded.
     */
    private fun loadCategories() = viewLifecycleOwner.lifecycleScope.launchWhenCreated {
        val categories = try {
            withContext(Dispatchers.IO) {
                mainActivity?.newsCategories()
            }
        } catch (e: IOException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news categories.")
            mainActivity?.setLoadingScreenVisibility(false)
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_categories),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return@launchWhenCreated
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news categories.")
            mainActivity?.setLoadingScreenVisibility(false)
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_categories),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return@launchWhenCreated
        } catch (e: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")
            mainActivity?.logout()
            return@launchWhenCreated
        }

        // Also reached when mainActivity is null, because the safe call yields null.
        if (categories == null) {
            if (Timber.treeCount > 0) Timber.e("couldn't load news categories.")
            mainActivity?.setLoadingScreenVisibility(false)
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_categories),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return@launchWhenCreated
        }

        // Every view creation resets all filters to unapplied, one per loaded category.
        this@NewsListFragment.filters.clear()
        categories.forEach { this@NewsListFragment.filters.add(Filter(it, false)) }

        loadList()
    }

    /** Loads the news items to the list. */
    private fun loadList() = viewLifecycleOwner.lifecycleScope.launchWhenCreated {
        // addDataToList suspends until the list is refilled or has failed; on failure the old
        // items stay, but the adapter is still notified and the loading screen hidden.
        mainActivity?.updateBadgesAsync()
        addDataToList()

        // Notified at once, on the main thread that refilled the list, so no layout sees the new
        // list before the adapter has been told.
        adapter.notifyDataSetChanged()
        mainActivity?.setLoadingScreenVisibility(false)
        // Posted to the view's queue; the empty-state layout is shown only when the list has no
        // items.
        binding?.newsListNoDataLayout?.root?.let { root ->
            root.post {
                root.visibility =
                    if (newsElementList.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        }
    }

    /**
     * Adds news data for the selected categories to the [newsElementList].
     */
    private suspend fun addDataToList() {
        // Only categories whose filter is applied are sent; with none applied, an empty list is
        // passed.
        val selectedCategories =
            filters.filter { it.isApplied }
                .map { it.category }
        // Null when intranetApplication or repositoryManager is null, or when the load itself
        // returns null.
        val data = try {
            withContext(Dispatchers.IO) {
                intranetApplication?.repositoryManager?.loadNewsRemote(selectedCategories)
            }
        } catch (e: IOException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_news),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_news),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return
        } catch (e: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")
            mainActivity?.logout()
            return
        }

        if (data == null) {
            if (Timber.treeCount > 0) Timber.e("couldn't load news.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.news_overview_error_load_news),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return
        }

        // Cleared only after a successful load, so a failed reload keeps the items shown before.
        newsElementList.clear()
        for (news in data) {
            // A missing thumbnail hides its view; a null or empty category becomes empty text
            // shown INVISIBLE, so it keeps its space; read news hides the unread indicator.
            newsElementList.add(
                NewsElement(
                    news = news,
                    thumbnailUrl = news.thumbnailUrl,
                    thumbnailVisibility =
                        if (news.thumbnailUrl == null) View.GONE
                        else View.VISIBLE,
                    dateText = dateFormat.format(news.date),
                    titleText = news.title,
                    categoryText = news.category ?: "",
                    categoryVisibility =
                        if (news.category.isNullOrEmpty()) View.INVISIBLE
                        else View.VISIBLE,
                    unreadIndicatorVisibility =
                        if (news.isRead) View.GONE
                        else View.VISIBLE,
                    leadText = news.leadText
                )
            )
        }
    }

    /**
     * Tied to the view lifecycle at RESUMED, so the menu appears only while the fragment is
     * resumed and is removed with its view; onCreateMenu sets newsFilterItem before the item can
     * be selected.
     */
    private fun setupMenu() = requireActivity().addMenuProvider(
        object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.news_filter, menu)
                newsFilterItem = menu.findItem(R.id.news_filter)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.news_filter -> {
                        openAlertDialog()
                        true
                    }
                    else -> false
                }
            }
        },
        viewLifecycleOwner,
        Lifecycle.State.RESUMED
    )

    /** Opens the detail view of the pressed news. */
    private fun newsPressed(news: News) {
        // Stores the id in the graph-scoped view model before navigating to the detail screen.
        newsViewModel.selectedNewsId.postValue(news.id)
        findNavController().navigate(NewsListFragmentDirections.actionOpenNews())
    }
}
