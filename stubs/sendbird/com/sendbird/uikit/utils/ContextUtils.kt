// Stand-in for the Sendbird UIKit context helper (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt).
package com.sendbird.uikit.utils

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper

object ContextUtils {
    /**
     * The context of one component of a module: the module's theme (0: the context's own), then the
     * style that the theme gives the component's attribute, when it gives one.
     */
    @JvmStatic
    fun extractModuleThemeContext(context: Context, themeResId: Int, componentAttr: Int): Context {
        val moduleContext = if (themeResId != 0) ContextThemeWrapper(context, themeResId) else context
        val value = TypedValue()
        val found = moduleContext.theme.resolveAttribute(componentAttr, value, true)
        return if (found && value.resourceId != 0) ContextThemeWrapper(moduleContext, value.resourceId) else moduleContext
    }
}
