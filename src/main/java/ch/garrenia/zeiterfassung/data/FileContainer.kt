package ch.garrenia.zeiterfassung.data

import java.io.File

/** A file the app sends, such as a compressed photo. */
data class FileContainer(val file: File)
