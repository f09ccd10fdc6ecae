/*
 * Builds the template form from its layout binding and fills it from the template when editing.
 * Only a save with a non-empty name hands a Template to onSave and closes the dialog. TYPES and
 * CONTENT_LABELS are parallel lists: the spinner position indexes both, and the "image" type
 * reveals the gallery and upload buttons. Those buttons start activities for result on the host
 * activity, so the results under codes 1001 and 1002 arrive in that activity's onActivityResult,
 * not here.
 */
package com.valrolix.tvserverandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import com.valrolix.tvserverandroid.databinding.DialogTemplateEditBinding
import java.util.UUID

/**
 * Add (template null) or edit dialog for a template. Editing keeps id, isDefault and isDeletable;
 * a new template gets a fresh id and is deletable.
 */
object TemplateEditDialog {

    // The types that TemplateManager.sendTemplate handles, with the label of their content field.
    private val TYPES = listOf("text", "image", "sleep", "timer")
    /**
     * Must keep the length and order of TYPES, because onItemSelected indexes both lists with the
     * same position.
     */
    private val CONTENT_LABELS = listOf("Teks", "URL gambar", "Sleep (tanpa konten)", "Timer (mis. 5m Pesan)")

    fun show(activity: Activity, template: Template?, onSave: (Template) -> Unit) {
        val binding = DialogTemplateEditBinding.inflate(activity.layoutInflater)
        binding.spinnerTemplateType.adapter =
            ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, TYPES)
        // Runs for the selection set in code below as well as for the user's picks, so the label
        // and the image buttons follow the loaded type.
        binding.spinnerTemplateType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                binding.tvContentLabel.text = CONTENT_LABELS[position]
                binding.layoutS3Actions.visibility = if (TYPES[position] == "image") View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.btnBrowseS3.setOnClickListener {
            val intent = Intent(activity, S3ImageGalleryActivity::class.java)
                .putExtra(S3ImageGalleryActivity.EXTRA_SELECTION_MODE, true)
            // The gallery opens in selection mode, so it is expected to return a chosen image to
            // the activity.
            activity.startActivityForResult(intent, 1001)
        }
        binding.btnUploadNew.setOnClickListener {
            activity.startActivityForResult(Intent(activity, ImageUploadActivity::class.java), 1002)
        }

        if (template != null) {
            binding.etTemplateName.setText(template.name)
            // A stored type missing from TYPES gives indexOf -1, which is coerced to position 0;
            // saving then stores "text".
            binding.spinnerTemplateType.setSelection(TYPES.indexOf(template.type).coerceAtLeast(0))
            binding.etTemplateContent.setText(template.content)
            binding.cbAutoSendOnIdle.isChecked = template.autoSendOnIdle
            binding.etIdleTimeout.setText(template.idleTimeoutMinutes.toString())
        } else {
            // A new template starts with an idle timeout of 5 minutes.
            binding.etIdleTimeout.setText("5")
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (template == null) "Tambah Template" else "Edit Template")
            .setView(binding.root)
            .setPositiveButton("Simpan", null)
            .setNegativeButton("Batal", null)
            .show()

        // Set after show so that an empty name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = binding.etTemplateName.text.toString().trim()
            if (name.isEmpty()) {
                binding.etTemplateName.error = "Nama template tidak boleh kosong"
                return@setOnClickListener
            }
            // selectedItemPosition indexes TYPES, so the stored type is always one of the four
            // listed.
            val type = TYPES[binding.spinnerTemplateType.selectedItemPosition]
            val content = binding.etTemplateContent.text.toString().trim()
            val autoSend = binding.cbAutoSendOnIdle.isChecked
            // A field that does not parse, such as "" or "abc", keeps the edited template's
            // timeout, or 5 for a new template; "10" gives 10.
            val idleTimeout = binding.etIdleTimeout.text.toString().toIntOrNull()
                ?: template?.idleTimeoutMinutes ?: 5
            // A non-null template goes through copy; a null one becomes a new Template with a
            // random UUID id.
            onSave(
                template?.copy(name = name, type = type, content = content,
                    autoSendOnIdle = autoSend, idleTimeoutMinutes = idleTimeout)
                    ?: Template(UUID.randomUUID().toString(), name, type, content,
                        autoSendOnIdle = autoSend, idleTimeoutMinutes = idleTimeout)
            )
            // Dismissal comes only after onSave returns, so an exception in onSave leaves the
            // dialog open.
            dialog.dismiss()
        }
    }
}
