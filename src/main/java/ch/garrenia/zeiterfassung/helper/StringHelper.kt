/*
 * Strips emoji and invisible characters from text, using two regexes compiled once at class load.
 */
package ch.garrenia.zeiterfassung.helper

private val emojiRegex = Regex("[\\p{So}\\p{Cs}\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}]")
/**
 * &&[^\n\t] takes newline and tab out of the control and format classes, so those two are kept.
 */
private val invisibleRegex = Regex("[\\p{Cf}\\p{Cc}&&[^\\n\\t]]")

/** Drops emoji (pictographic symbols and their variation selectors), e.g. for notification titles. */
fun String.removeEmojis(): String = replace(emojiRegex, "")

/** Drops format and control characters such as zero-width joiners, keeping line breaks and tabs. */
fun String.removeInvisibleCharacters(): String = replace(invisibleRegex, "")
