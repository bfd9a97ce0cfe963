/*
 * Exposes the application id, build type, flavor and versions as compile-time constants that the
 * app and tests read; StartTest, for example, derives a required update from VERSION_CODE + 1.
 */
package ch.garrenia.zeiterfassung

/** Generated from src/main/kotlin-templates by templating-maven-plugin (stands in for AGP's BuildConfig). */
object BuildConfig {
    const val DEBUG: Boolean = true
    const val APPLICATION_ID: String = "${android.applicationId}"
    const val BUILD_TYPE: String = "${android.buildType}"
    const val FLAVOR: String = "${android.flavor}"
    const val VERSION_CODE: Int = ${android.versionCode}
    const val VERSION_NAME: String = "${project.version}"
}
