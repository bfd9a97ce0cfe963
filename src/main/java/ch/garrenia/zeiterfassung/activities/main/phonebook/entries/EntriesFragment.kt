/*
 * Shows the phonebook as a searchable, sortable list loaded from the backend, and opens an entry's
 * detail screen when it is tapped. completeList holds every loaded entry, while phonebookEntries
 * is the filtered subset; that same list instance is handed to EntriesAdapter and is only ever
 * mutated in place. Loading, typing in the search field and confirming the sort dialog all end in
 * search, which rebuilds the subset from completeList and tells the adapter. The adapter is
 * created in onCreateView, and loadList runs from onViewCreated, so the adapter exists before any
 * search touches it.
 */
package ch.garrenia.zeiterfassung.activities.main.phonebook.entries

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.phonebook.PhonebookViewModel
import ch.garrenia.zeiterfassung.data.PhonebookEntry
import ch.garrenia.zeiterfassung.databinding.FragmentPhonebookEntriesBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class EntriesFragment : MainActivityFragment() {

    /**
     * Set to null in onDestroyView, and every later use goes through ?. so work that finishes
     * after the view is gone skips its UI updates.
     */
    private var binding: FragmentPhonebookEntriesBinding? = null

    /**
     * Assigned in setupRecyclerView during onCreateView; search and loadList rely on that having
     * happened first.
     */
    private lateinit var adapter: EntriesAdapter
    /**
     * Scoped to the phonebook navigation graph, so the entry stored by entryPressed is still
     * available to the destination reached through actionShowPhonebookEntry.
     */
    private val phonebookViewModel: PhonebookViewModel by navGraphViewModels(R.id.main_nav_graph_phonebook)

    /**
     * Never reassigned, because the adapter holds this exact instance and only sees changes made
     * to it in place.
     */
    private val phonebookEntries = ArrayList<PhonebookEntry>()
    /**
     * Every loaded entry regardless of the search text; search and the sort dialog both start from
     * it.
     */
    internal val completeList = ArrayList<PhonebookEntry>()

    private lateinit var sortingOptions: Array<CharSequence>
    /**
     * Index into sortingOptions. It lives only in this field, so a new fragment instance starts
     * again at 0, first name first.
     */
    private var selectedIndex = 0

    /**
     * Opened in onResume and closed by the first tap, so a second tap before navigation happens is
     * ignored.
     */
    private var entryClickable = false

    companion object {
        /**
         * Position of the family-name-first option in sortingOptions.
         */
        private const val sortByLastNameIndex = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentPhonebookEntriesBinding.inflate(inflater, container, false)
        setupRecyclerView(binding.phonebookEntriesRecyclerView)
        setupSearchField(binding.phonebookEntriesSearchTextInputEditText)

        this.binding = binding

        // The loading screen stays up until loadList has finished loading.
        mainActivity?.setActionBarVisibility(true)
        mainActivity?.setLoadingScreenVisibility(true)

        return this.binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadList()

        // The order of these two options must match sortByLastNameIndex: index 0 bolds the first
        // name and index 1 bolds the family name.
        sortingOptions = arrayOf(
            buildSpannedString {
                bold {
                    append(getString(R.string.general_first_name_label))
                }
                append(" ")
                append(getString(R.string.general_family_name_label))
            },
            buildSpannedString {
                bold {
                    append(getString(R.string.general_family_name_label))
                }
                append(" ")
                append(getString(R.string.general_first_name_label))
            }
        )

        // Bound to the view lifecycle, so the sort menu is only added while the view is at least
        // RESUMED and is removed with the view.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.phonebook_sort, menu)
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.phonebook_sort -> {
                        showSortingDialog()
                        true
                    }
                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onResume() {
        super.onResume()

        // Clearing focus also fires the search field's focus listener, which hides the keyboard.
        removeFocusFromEditText()

        entryClickable = true
    }

    override fun onDestroyView() {
        // Cleared before super so nothing holds the old view hierarchy after it is destroyed.
        binding = null

        super.onDestroyView()
    }

    /** displays an alert dialog to let the user choose how the list should be sorted.
     */
    @Suppress("DEPRECATION")
    private fun showSortingDialog() {
        // Holds the radio choice until the positive button is pressed, so cancelling leaves
        // selectedIndex unchanged.
        var tempIndex = selectedIndex
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.general_sort_by_label)
            setSingleChoiceItems(sortingOptions, selectedIndex) { _, index ->
                tempIndex = index
            }
            setPositiveButton(R.string.general_sort_by_label) { _, _ ->
                selectedIndex = tempIndex
                // For example, choosing index 1 gives false (family name first) and index 0 gives
                // true.
                val nameAsFirstNameFirst = selectedIndex != sortByLastNameIndex
                completeList.forEach {
                    it.setFirstNameFirst(nameAsFirstNameFirst)
                }
                // The entries are resorted because their naming mode just changed, then the
                // current search text rebuilds the visible subset from the resorted list.
                completeList.sort()
                search(binding?.phonebookEntriesSearchTextInputEditText?.text?.toString() ?: "")
            }
            setNeutralButton(R.string.general_alert_negative_button) { _, _ -> }
        }.show().window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter receives phonebookEntries itself rather than a copy.
        adapter = EntriesAdapter(phonebookEntries)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : EntriesAdapter.ClickListener {
            override fun onItemClick(position: Int, v: View?) {
                if (entryClickable) {
                    entryClickable = false
                    entryPressed(position)
                }
            }
        })
    }

    private fun setupSearchField(searchEditText: EditText) {
        searchEditText.apply {
            // Hides the keyboard whenever the field loses focus, including when
            // removeFocusFromEditText moves focus away.
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    hideKeyboardFrom(requireContext(), searchEditText)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
                    // do nothing
                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                    // do nothing
                }

                // Every edit refilters the whole completeList; a null Editable is ignored.
                override fun afterTextChanged(editable: Editable?) {
                    editable?.let {
                        search(it.toString())
                    }
                }
            })
        }
    }

    /** loads the whole phonebook entries list from backend and then adds the data in [addDataToList] to the list.
     *  afterwards a search gets triggered with the current text of the search field
     */
    private fun loadList() = viewLifecycleOwner.lifecycleScope.launchWhenCreated {
        // Suspends while loading. On any failure the lists are left as they were, so the steps
        // below still run on the old contents.
        addDataToList()
        // Posted to the RecyclerView's message queue, so the notify runs on the view's thread once
        // the view is ready.
        binding?.phonebookEntriesRecyclerView?.post {
            adapter.notifyDataSetChanged()
        }
        mainActivity?.setLoadingScreenVisibility(false)

        // Shown only when nothing was loaded at all; a search that matches nothing just shows an
        // empty list.
        binding?.phonebookEntriesNoDataLayout?.root?.let { root ->
            root.post {
                root.isVisible = completeList.isEmpty()
            }
        }

        search(binding?.phonebookEntriesSearchTextInputEditText?.text?.toString() ?: "")
    }

    /** loads the phonebook entries and adds the loaded data to the [phonebookEntries] and [completeList].
     */
    private suspend fun addDataToList() {
        // The result is null when intranetApplication or repositoryManager is null; that case is
        // handled by the run branch further down.
        val phonebookEntriesLoaded = try {
            withContext(Dispatchers.IO) {
                return@withContext intranetApplication?.repositoryManager?.loadPhonebookEntriesRemote()
            }
        } catch (e: IOException) {
            Timber.e(e, "couldn't load entries.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(it.root, getString(R.string.phonebook_entries_error_load_entries), Snackbar.LENGTH_LONG).show()
                }
            }
            return
        } catch (e: JsonDataException) {
            Timber.e(e, "couldn't load entries.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(it.root, getString(R.string.phonebook_entries_error_load_entries), Snackbar.LENGTH_LONG).show()
                }
            }
            return
        } catch (e: UserDeactivatedException) {
            Timber.i(e, "user deactivated")
            mainActivity?.logout()
            return
        }

        phonebookEntriesLoaded?.let { loadedEntries ->
            val nameAsFirstNameFirst = selectedIndex != sortByLastNameIndex
            loadedEntries.forEach {
                it.setFirstNameFirst(nameAsFirstNameFirst)
            }

            // The lists are cleared before adding, so a reload replaces the entries instead of
            // duplicating them.
            phonebookEntries.clear()
            completeList.clear()
            phonebookEntries.addAll(loadedEntries)
            completeList.addAll(loadedEntries)
            phonebookEntries.sort()
            completeList.sort()
        } ?: run {
            Timber.e("couldn't load entries.")
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(it.root, getString(R.string.phonebook_entries_error_load_entries), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Case-insensitive substring match on the combined name; for example, "ann" matches "Hanna".
     * An empty term matches every entry, because every string contains "".
     */
    private fun search(searchTerm: String) {
        phonebookEntries.clear()

        completeList.forEach { entry ->
            if (entry.getCombinedName().toString().contains(searchTerm, ignoreCase = true)) {
                phonebookEntries.add(entry)
            }
        }

        phonebookEntries.sort()

        // Told at once, so no layout sees the rebuilt list before the adapter knows of it.
        adapter.notifyDataSetChanged()
    }

    /**
     * position indexes the filtered phonebookEntries, not completeList.
     */
    private fun entryPressed(position: Int) {
        phonebookViewModel.setSelectedPhonebookEntry(phonebookEntries[position])

        EntriesFragmentDirections.actionShowPhonebookEntry().let {
            findNavController().navigate(it)
        }
    }

    private fun removeFocusFromEditText() {
        binding?.phonebookEntriesSearchTextInputEditText?.clearFocus()
        // Focus is handed to the background view so that the search field does not take it back.
        binding?.phonebookEntriesBackground?.requestFocus()
    }

    private fun hideKeyboardFrom(context: Context, view: View) {
        // Passing 0 as flags hides the keyboard without any extra conditions.
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
