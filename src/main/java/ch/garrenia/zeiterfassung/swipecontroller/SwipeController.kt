/*
 * Keeps at most one revealed row in revealed. onSwiped pins the row's translation and registers
 * the tap listener, and onChildDraw clamps every drag to the button's width. The tap listener
 * takes the next tap, hides the button and may call the action. onDraw paints only the revealed
 * row's button, so the caller must invoke it on every draw.
 */
package ch.garrenia.zeiterfassung.swipecontroller

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Swiping a row to the left reveals a button at its right end (revealType's colour, buttonText or
 * the type's label) instead of removing the row. Tapping the button calls actions.onRightClicked
 * with the row's position; any tap hides the button again. onButtonShown is called when a button
 * is revealed. Attach it with an ItemTouchHelper and call onDraw from an item decoration.
 */
class SwipeController(
    private val actions: SwipeControllerActions,
    private val revealType: RevealType,
    private val buttonText: String?,
    private val onButtonShown: () -> Unit
) : ItemTouchHelper.Callback() {
    /**
     * Cleared by a tap, or when ItemTouchHelper clears this very row's view.
     */
    private var revealed: RecyclerView.ViewHolder? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** While a button is shown, it takes the next tap. */
    private val tapListener = object : RecyclerView.SimpleOnItemTouchListener() {
        // Intercepting the DOWN sends the later events of that gesture to onTouchEvent, so the tap
        // neither reaches the rows nor starts another swipe.
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
            revealed != null && e.actionMasked == MotionEvent.ACTION_DOWN

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val viewHolder = revealed ?: return
            // Only the lift of the finger counts; DOWN and MOVE events are swallowed.
            if (e.actionMasked != MotionEvent.ACTION_UP) return
            // Cleared first, so the button is gone on the next draw whatever the tap hit.
            revealed = null
            val position = viewHolder.bindingAdapterPosition
            // A row that has left the adapter has no position, and the tap only hides the button.
            if (position == RecyclerView.NO_POSITION) return
            // rebinding the row lets the ItemTouchHelper put it back in place
            rv.adapter?.notifyItemChanged(position)
            // The event and the rect are both in RecyclerView coordinates, so they can be compared
            // without an offset.
            if (buttonRect(viewHolder.itemView).contains(e.x, e.y)) actions.onRightClicked(position)
        }
    }

    /**
     * Only left swipes are allowed, and rows can't be dragged.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(0, ItemTouchHelper.LEFT)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val recyclerView = viewHolder.itemView.parent as? RecyclerView ?: return
        // Removed first so that repeated swipes never register the listener twice.
        recyclerView.removeOnItemTouchListener(tapListener)
        recyclerView.addOnItemTouchListener(tapListener)
        // Pins the row at the button's width, for example 96 × 2 = 192 px to the left at density
        // 2.0.
        viewHolder.itemView.translationX = -buttonWidth(viewHolder.itemView)
        revealed = viewHolder
        onButtonShown()
    }

    /** The row moves at most the button's width; a swiped row stays there. */
    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        // Taking the max with the negative width clamps the drag: dX = -300 with a 192 px button
        // draws the row at -192.
        super.onChildDraw(c, recyclerView, viewHolder, max(dX, -buttonWidth(viewHolder.itemView)), dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Identity check: only the clearing of the revealed row forgets it.
        if (viewHolder === revealed) revealed = null
        super.clearView(recyclerView, viewHolder)
    }

    /** Paints the revealed button, if any. */
    fun onDraw(c: Canvas) {
        val itemView = revealed?.itemView ?: return
        val rect = buttonRect(itemView)
        paint.color = revealType.color
        c.drawRect(rect, paint)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        // The 16 dp size is scaled by screen density but not by the user's font scale.
        paint.textSize = TEXT_SIZE_DP * itemView.resources.displayMetrics.density
        val text = buttonText ?: itemView.context.getString(revealType.labelRes)
        // ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // glyphs vertically in the rect.
        c.drawText(text, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint)
    }

    private fun buttonWidth(itemView: View): Float = BUTTON_WIDTH_DP * itemView.resources.displayMetrics.density

    /**
     * left, top, right and bottom exclude the translation, so the rect covers the right end the
     * row has slid away from.
     */
    private fun buttonRect(itemView: View) = RectF(
        itemView.right - buttonWidth(itemView), itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat()
    )

    private companion object {
        const val BUTTON_WIDTH_DP = 96f
        const val TEXT_SIZE_DP = 16f
    }
}
