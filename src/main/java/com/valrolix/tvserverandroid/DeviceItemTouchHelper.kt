/*
 * Adapts ItemTouchHelper's callback to two lambdas. Every swap during a drag reports the from and
 * to adapter positions to onItemMove. Releasing the card calls onDragFinished once, so the caller
 * can move items live and save the order only at the end.
 */
package com.valrolix.tvserverandroid

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for the device grid. A drag starts only from a card's handle (startDrag), never
 * from a long press, and moves in all four directions; nothing swipes.
 */
class DeviceItemTouchHelper(
    private val onItemMove: (Int, Int) -> Unit,
    private val onDragFinished: () -> Unit
) : ItemTouchHelper.Callback() {

    /**
     * Swipe flags are 0, so onSwiped is never invoked.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        // True tells ItemTouchHelper the swap happened, so onItemMove must actually move the item
        // for the next step's positions to match.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun isLongPressDragEnabled(): Boolean = false

    // Called once the dragged card is released.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        onDragFinished()
    }
}
