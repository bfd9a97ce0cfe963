/*
 * Builds the channel list screen without its header and with a floating action button pinned to
 * the bottom-right corner instead. onCreateView lets the parent module build its view with the
 * header on, then detaches the header and wraps what is left in a ConstraintLayout. It gives the
 * new button the header's right-button icon and tint and the header's background. The public fab
 * field holds that button once onCreateView has run and is null before then.
 */
package ch.garrenia.zeiterfassung.activities.main.chat.channelList

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sendbird.uikit.modules.ChannelListModule
import com.sendbird.uikit.widgets.HeaderView

class CustomChannelListModule : ChannelListModule{

    /**
     * Each onCreateView call replaces it with a new button.
     */
    var fab: FloatingActionButton? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, params: Params) : super(context, params)

    override fun onCreateView(context: Context, inflater: LayoutInflater, args: Bundle?): View
    {
        val rootLayout = ConstraintLayout(context)

        // The header is turned on so the parent includes headerComponent's view, which is taken
        // out below but still read for the button's styling.
        params.setUseHeader(true)
        val channelListModuleView = super.onCreateView(context, inflater, args)


        // removeView exists only on ViewGroup; if the parent returns a plain View, the header
        // stays in place.
        if (channelListModuleView is ViewGroup)
        {
            channelListModuleView.removeView(headerComponent.rootView)
        }

        channelListModuleView.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        // ConstraintSet.clone throws unless every child of the layout has an id, so both children
        // get one before the clone.
        channelListModuleView.id = View.generateViewId()
        rootLayout.addView(channelListModuleView)

        /*
         * Add a floating action button into rootLayout in place of the removed header.
         * It takes over the icon, tint and background of the header's right button.
         */
        fab = FloatingActionButton(context)

        val headerView = headerComponent.rootView
        // If the header view is not a HeaderView, the button keeps its default look.
        if (headerView is HeaderView)
        {
            fab!!.setImageDrawable(headerView.rightButton.drawable)
            fab!!.imageTintList = headerView.rightButton.imageTintList
            fab!!.background = headerView.background
        }

        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // applyDimension scales by screen density, so at density 2.75 16dp gives 44f, and toInt
        // drops any fraction.
        layoutParams.marginEnd = convertDpToPixel(context, 16f).toInt()
        layoutParams.bottomMargin = convertDpToPixel(context, 16f).toInt()
        fab!!.layoutParams = layoutParams

        fab!!.id = View.generateViewId()
        rootLayout.addView(fab)

        // Pins the button's end and bottom to the parent, so with the margins above it sits 16dp
        // in from the bottom-right corner.
        val set = ConstraintSet()
        set.clone(rootLayout)
        set.connect(fab!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.connect(fab!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.applyTo(rootLayout)

        return rootLayout
    }

    private fun convertDpToPixel(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
