/*
 * Shows a list of devices as rows with a name, an IP address, an online/offline colour, a drag
 * handle and timer controls, and passes every tap to the callbacks given to the constructor. The
 * adapter changes its list only through updateDevices, moveItem, onMoveFinished,
 * updateDeviceStatus and updateDeviceTimer. Each change replaces Device values with copies and
 * then asks RecyclerView to rebind. Reordering runs in three steps: a touch-down on the handle
 * calls onStartDrag, moveItem is called for each step of the drag, and onMoveFinished renumbers
 * displayOrder and reports the new order. Timer text is worked out from the clock only when a row
 * is bound, so it moves only when that row is rebound.
 */
package com.valrolix.tvserverandroid

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import java.util.Locale

/**
 * The constructor's list is kept and changed in place, not copied, so the caller's list object
 * sees every clear, swap and replacement made here.
 */
class DeviceAdapter(
    private var devices: MutableList<Device>,
    private val onDeviceClick: (Device) -> Unit,
    private val onDeviceLongClick: (Device) -> Unit,
    private val onDeviceOrderChanged: (List<Device>) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit,
    private val onTimerStart: (Device) -> Unit,
    private val onTimerToggle: (Device) -> Unit,
    private val onTimerDirectionToggle: (Device) -> Unit,
    private val onTimerPause: (Device) -> Unit,
    private val onTimerReset: (Device) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so later binds of a reused row skip
     * findViewById.
     */
    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceName: TextView = itemView.findViewById(R.id.tvDeviceName)
        val deviceIp: TextView = itemView.findViewById(R.id.tvDeviceIp)
        val statusIndicator: View = itemView.findViewById(R.id.ivStatusIndicator)
        val dragHandle: ImageView = itemView.findViewById(R.id.ivDragHandle)
        val timerDisplay: TextView = itemView.findViewById(R.id.tvTimerDisplay)
        val btnStartTimer: ImageButton = itemView.findViewById(R.id.btnStartTimer)
        val btnToggleTimer: Button = itemView.findViewById(R.id.btnToggleTimer)
        val btnPauseTimer: ImageButton = itemView.findViewById(R.id.btnPauseTimer)
        val btnResetTimer: ImageButton = itemView.findViewById(R.id.btnResetTimer)
        val tvScreenArea: FrameLayout = itemView.findViewById(R.id.tvScreenArea)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params are resolved.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    /**
     * Every listener is set again on each bind and captures the Device value at this position.
     * Because updates replace items with copies, a row's callbacks hand out a stale value until
     * that row is rebound.
     */
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        val context = holder.itemView.context
        
        holder.deviceName.text = device.name
        holder.deviceIp.text = device.ipAddress
        
        // Set status indicator and screen area color by online state
        if (device.isOnline) {
            holder.statusIndicator.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.holo_green_light)
            holder.tvScreenArea.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_green_light))
        } else {
            holder.statusIndicator.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.holo_red_light)
            holder.tvScreenArea.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
        }
        
        // Set click listener on screen area
        holder.tvScreenArea.setOnClickListener { 
            onDeviceClick(device) 
        }
        
        // Set long click listener on screen area
        holder.tvScreenArea.setOnLongClickListener { 
            onDeviceLongClick(device)
            // Returning false would let the normal click also fire when the finger lifts after a
            // long press.
            true // Consume the long click
        }
        
        // Set up drag handle with visual feedback
        holder.dragHandle.setOnTouchListener { view, event ->
            when (event.action) {
                // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture,
                // which the UP/CANCEL branch needs to undo the shrink and fade.
                MotionEvent.ACTION_DOWN -> {
                    // Visual feedback when touching drag handle
                    view.alpha = 0.7f
                    view.scaleX = 0.95f
                    view.scaleY = 0.95f
                    // Hands this row's holder to the owner, which starts the drag right away
                    // instead of waiting for a long press.
                    onStartDrag(holder)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Reset visual feedback
                    view.animate()
                        .alpha(1.0f)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                    false
                }
                else -> false
            }
        }
        
        // Update timer display
        updateTimerDisplay(holder, device)
        
        // Set up timer button listeners
        holder.btnStartTimer.setOnClickListener {
            onTimerStart(device)
        }
        
        holder.btnToggleTimer.setOnClickListener {
            onTimerToggle(device)
        }
        
        holder.btnPauseTimer.setOnClickListener {
            onTimerPause(device)
        }
        
        holder.btnResetTimer.setOnClickListener {
            onTimerReset(device)
        }
        
        // Long click on the toggle button switches the timer direction
        holder.btnToggleTimer.setOnLongClickListener {
            onTimerDirectionToggle(device)
            true // Consume the long click
        }
    }

    override fun getItemCount(): Int = devices.size

    /**
     * Replaces the contents of the same list object and redraws every row, with no per-item
     * animations.
     */
    fun updateDevices(newDevices: List<Device>) {
        devices.clear()
        devices.addAll(newDevices)
        notifyDataSetChanged()
    }

    /**
     * Moves one item by swapping neighbours, so the rows in between shift by one. Example:
     * [A,B,C,D] moving 1→3 swaps (1,2) then (2,3), giving [A,C,D,B]. When fromPosition equals
     * toPosition, the downTo range is empty and nothing is swapped.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(devices, i, i + 1)
            }
        } else {
            // Example: [A,B,C,D] moving 3→1 swaps (3,2) then (2,1), giving [A,D,B,C].
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(devices, i, i - 1)
            }
        }
        // Only animates the move; displayOrder values stay stale until onMoveFinished runs.
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Setting elements by index is not a structural change, so replacing them inside
     * forEachIndexed is allowed. After this, each displayOrder field equals its list index.
     */
    fun onMoveFinished() {
        // Update the position field for each device in the list
        devices.forEachIndexed { index, device ->
            devices[index] = device.copy(displayOrder = index)
        }
        // Sends a snapshot, so the receiver's list does not change with later edits to the
        // adapter's list.
        onDeviceOrderChanged(devices.toList())
    }

    /**
     * Returns a copy, so callers can't change the adapter's list without the matching notify call.
     */
    fun getDevices(): List<Device> = devices.toList()
    
    /**
     * An unknown id is ignored. Only the first match is updated. lastChecked is stamped with this
     * device's clock when the call is made.
     */
    fun updateDeviceStatus(deviceId: Long, isOnline: Boolean) {
        val index = devices.indexOfFirst { it.id == deviceId }
        if (index != -1) {
            devices[index] = devices[index].copy(
                isOnline = isOnline,
                lastChecked = System.currentTimeMillis()
            )
            // Rebinds only this row, which also refreshes its timer text and the Device its
            // listeners capture.
            notifyItemChanged(index)
        }
    }
    
    /**
     * Overwrites every timer field at once. An unknown id is ignored. Callers that leave out
     * isPaused and pausedTime reset them to not paused and 0.
     */
    fun updateDeviceTimer(deviceId: Long, durationMinutes: Int, startTime: Long, isActive: Boolean, isCountdown: Boolean, isPaused: Boolean = false, pausedTime: Long = 0L) {
        val index = devices.indexOfFirst { it.id == deviceId }
        if (index != -1) {
            devices[index] = devices[index].copy(
                timerDurationMinutes = durationMinutes,
                timerStartTime = startTime,
                timerIsActive = isActive,
                timerIsCountdown = isCountdown,
                timerIsPaused = isPaused,
                timerPausedTime = pausedTime
            )
            notifyItemChanged(index)
        }
    }
    
    private fun updateTimerDisplay(holder: DeviceViewHolder, device: Device) {
        // With a duration of 0 or less, the timer counts as inactive even when timerIsActive is
        // set, and this holds for count-up mode too.
        if (device.timerIsActive && device.timerDurationMinutes > 0) {
            holder.timerDisplay.visibility = View.VISIBLE
            holder.btnPauseTimer.visibility = View.VISIBLE
            holder.btnResetTimer.visibility = View.VISIBLE
            holder.btnStartTimer.visibility = View.GONE // Hide start button when timer is active
            holder.btnToggleTimer.visibility = View.VISIBLE // Show toggle button when timer is active
            
            val currentTime = System.currentTimeMillis()
            
            // Calculate elapsed time, accounting for pauses
            val elapsedTime = if (device.timerIsPaused) {
                // While paused, the stored timerPausedTime is used as elapsed milliseconds instead
                // of the clock, so the shown time stays frozen.
                device.timerPausedTime
            } else {
                currentTime - device.timerStartTime
            }
            
            // Example: elapsedTime 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as
            // "01:02:05".
            val elapsedHours = elapsedTime / (60 * 60 * 1000)
            val elapsedMinutes = (elapsedTime % (60 * 60 * 1000)) / (60 * 1000)
            val elapsedSeconds = (elapsedTime % (60 * 1000)) / 1000
            
            val timeText = if (device.timerIsCountdown) {
                // The 1000L makes the product a Long. Example: a 5-minute duration with 125,000 ms
                // elapsed leaves 175,000 ms, shown as "00:02:55". Once the time runs out, the
                // result is clamped to zeros instead of showing a negative value.
                val remainingTime = (device.timerDurationMinutes * 60 * 1000L) - elapsedTime
                if (remainingTime <= 0) {
                    "00:00:00"
                } else {
                    val remainingHours = remainingTime / (60 * 60 * 1000)
                    val remainingMinutes = (remainingTime % (60 * 60 * 1000)) / (60 * 1000)
                    val remainingSeconds = (remainingTime % (60 * 1000)) / 1000
                    // %02d only pads to two digits, so 100 or more hours prints more than two
                    // digits.
                    String.format(Locale.getDefault(), "%02d:%02d:%02d", remainingHours, remainingMinutes, remainingSeconds)
                }
            } else {
                String.format(Locale.getDefault(), "%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds)
            }
            
            // Add pause indicator to timer text
            val displayText = if (device.timerIsPaused) {
                "⏸ $timeText"
            } else {
                timeText
            }
            
            holder.timerDisplay.text = displayText
            
            // Update toggle button (simple Stop button)
            holder.btnToggleTimer.text = "Stop"
            holder.btnToggleTimer.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.holo_red_light))
            
            // Update pause/play button state
            if (device.timerIsPaused) {
                // When paused, the button shows the play icon in green; when running, it shows the
                // pause icon in orange. Both call onTimerPause, so the owner decides what a tap
                // does from the device's state.
                holder.btnPauseTimer.setImageResource(R.drawable.ic_play)
                holder.btnPauseTimer.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_light))
            } else {
                holder.btnPauseTimer.setImageResource(R.drawable.ic_pause)
                holder.btnPauseTimer.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.holo_orange_dark))
            }
        } else {
            // An inactive timer shows only the start button; the pause, reset and toggle buttons
            // and the time text are hidden.
            holder.timerDisplay.visibility = View.GONE
            holder.btnPauseTimer.visibility = View.GONE
            holder.btnResetTimer.visibility = View.GONE
            holder.btnStartTimer.visibility = View.VISIBLE // Show start button when timer is not active
            holder.btnToggleTimer.visibility = View.GONE // Hide toggle button when timer is not active
        }
        
        // Color the drag handle by timer mode (countdown or count-up)
        val directionColor = if (device.timerIsCountdown) {
            android.R.color.holo_blue_light
        } else {
            android.R.color.holo_orange_light
        }
        // The drag handle is coloured by timerIsCountdown on every bind, even when no timer is
        // active.
        holder.dragHandle.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, directionColor))
    }
}
