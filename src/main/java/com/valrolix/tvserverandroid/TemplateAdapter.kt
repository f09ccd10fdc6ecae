/*
 * Shows a list of templates in a RecyclerView and routes each row's send, edit and delete buttons
 * to callbacks from the caller. Binding builds a row's label, icon and status badge from the
 * template's type, isDeletable and autoSendOnIdle fields. The list given to the constructor is
 * kept and changed in place by the four update methods. Each of those methods notifies
 * RecyclerView so the affected rows redraw.
 */
package com.valrolix.tvserverandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TemplateAdapter(
    private var templates: MutableList<Template>,
    private val onTemplateClick: (Template) -> Unit,
    private val onTemplateDelete: (Template) -> Unit,
    private val onTemplateSend: (Template) -> Unit
) : RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {
    
    /**
     * Finds the row's views once at creation, so rebinding a recycled row skips view lookups.
     */
    class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val templateIcon: ImageView = itemView.findViewById(R.id.templateIcon)
        val templateName: TextView = itemView.findViewById(R.id.templateName)
        val templateType: TextView = itemView.findViewById(R.id.templateType)
        val templateContent: TextView = itemView.findViewById(R.id.templateContent)
        val templateStatus: TextView = itemView.findViewById(R.id.templateStatus)
        val btnSend: Button = itemView.findViewById(R.id.btnSendTemplate)
        val btnEdit: Button = itemView.findViewById(R.id.btnEditTemplate)
        val btnDelete: Button = itemView.findViewById(R.id.btnDeleteTemplate)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template, parent, false)
        return TemplateViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        val template = templates[position]
        
        // Set basic info
        holder.templateName.text = template.name
        holder.templateType.text = template.type.uppercase()
        // Text, image and timer content longer than 50 characters is cut to 50 plus "...", so 60
        // characters show as 50 and "..."; unknown types show the full content.
        holder.templateContent.text = when (template.type) {
            "text" -> "Text: ${template.content.take(50)}${if (template.content.length > 50) "..." else ""}"
            "image" -> "Image: ${template.content.take(50)}${if (template.content.length > 50) "..." else ""}"
            "sleep" -> "Sleep Command"
            "timer" -> "Timer: ${template.content.take(50)}${if (template.content.length > 50) "..." else ""}"
            else -> template.content
        }
        
        // Set icon based on type
        when (template.type) {
            "text" -> holder.templateIcon.setImageResource(R.drawable.ic_text)
            "image" -> holder.templateIcon.setImageResource(R.drawable.ic_image)
            "sleep" -> holder.templateIcon.setImageResource(R.drawable.ic_sleep)
            "timer" -> holder.templateIcon.setImageResource(R.drawable.ic_timer)
            else -> holder.templateIcon.setImageResource(R.drawable.ic_template)
        }
        
        // Update status UI based on deletable state
        if (!template.isDeletable) {
            holder.templateStatus.text = "SISTEM"
            holder.templateStatus.setBackgroundResource(R.drawable.bg_status_default)
        } else {
            holder.templateStatus.text = "CUSTOM"
            holder.templateStatus.setBackgroundResource(R.drawable.bg_status_custom)
        }
        
        // Update status if it has auto-send
        if (template.autoSendOnIdle) {
            // Appends to the badge text set just above, so it must stay after that step, giving
            // for example "CUSTOM • AUTO".
            holder.templateStatus.text = "${holder.templateStatus.text} • AUTO"
        }
        
        // Set click listeners
        holder.btnSend.setOnClickListener {
            // Listeners are reassigned on every bind, so a recycled row reports the template it
            // currently shows.
            onTemplateSend(template)
        }
        
        holder.btnEdit.setOnClickListener {
            onTemplateClick(template)
        }
        
        holder.btnDelete.setOnClickListener {
            onTemplateDelete(template)
        }
        
        // Disable and dim the delete button for non-deletable templates
        holder.btnDelete.isEnabled = template.isDeletable
        // Enabled buttons are set back to full opacity, since a recycled row keeps the dimmed
        // value from its previous template.
        holder.btnDelete.alpha = if (template.isDeletable) 1.0f else 0.5f
        
        holder.itemView.setOnClickListener {
            onTemplateClick(template)
        }
    }
    
    override fun getItemCount(): Int = templates.size
    
    fun updateTemplates(newTemplates: List<Template>) {
        // Clears and refills the list object passed to the constructor, so the caller's list
        // changes too; notifyDataSetChanged then redraws every row.
        templates.clear()
        templates.addAll(newTemplates)
        notifyDataSetChanged()
    }
    
    fun addTemplate(template: Template) {
        templates.add(template)
        // After the add, the new item sits at the last index, e.g. index 3 in a list that grew to
        // 4.
        notifyItemInserted(templates.size - 1)
    }
    
    fun removeTemplate(template: Template) {
        // indexOf uses data-class equality over every field, so only an identical copy is found;
        // otherwise nothing is removed.
        val position = templates.indexOf(template)
        if (position != -1) {
            templates.removeAt(position)
            notifyItemRemoved(position)
        }
    }
    
    fun updateTemplate(template: Template) {
        // Matches on id only, so an edited copy replaces the entry at its existing position.
        val position = templates.indexOfFirst { it.id == template.id }
        if (position != -1) {
            templates[position] = template
            notifyItemChanged(position)
        }
    }
}
