/*
 * Creates the directions that reopen the document explorer on a subdirectory. The action's two
 * arguments are built into a fresh Bundle each time they are read.
 */
package ch.garrenia.zeiterfassung.activities.main.documentExplorer.documentList

import android.os.Bundle

import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.R

/**
 * Holds only factory functions, so it is never instantiated.
 */
class DocumentExplorerListFragmentDirections private constructor() {
  companion object {
    /**
     * Opens the explorer again on the given directory; the root screen has neither argument.
     */
    fun actionDocumentExplorerOpenDirectory(directoryPath: String?, directoryTitle: String?):
        NavDirections = ActionDocumentExplorerOpenDirectory(directoryPath, directoryTitle)
  }

  /**
   * Both values go in with putString, so a null path or title is stored as a null string rather
   * than left out.
   */
  private data class ActionDocumentExplorerOpenDirectory(
    val directoryPath: String?,
    val directoryTitle: String?
  ) : NavDirections {
    override val actionId: Int = R.id.action_document_explorer_open_directory

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("directoryPath", this.directoryPath)
        result.putString("directoryTitle", this.directoryTitle)
        return result
      }
  }
}
