/*
 * Shows a list of S3Image entries as RecyclerView cards, each with a Glide-loaded thumbnail, the
 * file name, a shortened upload date, and copy and delete buttons. The adapter changes the list it
 * was given in place through updateImages and removeImage, so callers should change items only
 * through these methods to keep the view's notifications in step. Clicks on the card, the copy
 * button and the delete button are passed to the three callbacks with the bound item.
 */
package com.valrolix.tvserverandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class S3ImageAdapter(
    private val images: MutableList<S3Image>,
    private val onImageClick: (S3Image) -> Unit,
    private val onCopyClick: (S3Image) -> Unit,
    private val onDeleteClick: (S3Image) -> Unit
) : RecyclerView.Adapter<S3ImageAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_s3_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Listeners are set again on every bind because holders are recycled; each lambda captures
        // this bind's image, so a reused holder reports its current item.
        val image = images[position]

        // Load image with Glide
        Glide.with(holder.itemView.context)
            .load(image.url)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_image_placeholder)
            .error(R.drawable.ic_image_error)
            .into(holder.imageView)

        // Bind text data
        holder.tvFileName.text = image.fileName
        holder.tvUploadDate.text = formatUploadDate(image.uploadDate)

        // Set click listeners
        holder.itemView.setOnClickListener {
            onImageClick(image)
        }

        holder.btnCopy.setOnClickListener {
            onCopyClick(image)
        }

        holder.btnDelete.setOnClickListener {
            onDeleteClick(image)
        }
    }

    override fun getItemCount(): Int = images.size

    fun updateImages(newImages: List<S3Image>) {
        images.clear()
        images.addAll(newImages)
        // A full refresh is used because the new list may differ from the old one in any way.
        notifyDataSetChanged()
    }

    fun removeImage(image: S3Image) {
        // indexOf finds the first element equal to the given image; when none matches (-1) the
        // list and view stay unchanged.
        val position = images.indexOf(image)
        if (position != -1) {
            images.removeAt(position)
            // removeAt runs before notifyItemRemoved so getItemCount already matches when
            // RecyclerView animates the removal.
            notifyItemRemoved(position)
        }
    }

    /**
     * Returns the text before the first space, so a date with a time part keeps only the date; a
     * string with no space comes back whole.
     */
    private fun formatUploadDate(dateString: String): String {
        return try {
            // Keep only the part before the first space (the date)
            val parts = dateString.split(" ")
            parts[0]
        } catch (e: Exception) {
            dateString
        }
    }

    /**
     * Looks up the child views once per inflated layout so binds reuse them.
     */
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        val tvUploadDate: TextView = itemView.findViewById(R.id.tvUploadDate)
        val btnCopy: ImageButton = itemView.findViewById(R.id.btnCopy)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)
    }
}
