/*
 * Edits the rental display settings and a list of templates, and pushes a chosen template to every
 * TV marked online. onCreate builds a TemplateManager, binds the views, fills them from stored
 * settings, then wires the list adapter and the listeners. Settings and templates are read and
 * written only through templateManager, and after each template change the adapter is refilled
 * from templateManager.getTemplates(). Image URLs returned by the upload and gallery screens
 * arrive in onActivityResult and fill the sleep-image field. User interaction and onResume call
 * resetActivity on the manager, and onDestroy calls destroy on it.
 */
package com.valrolix.tvserverandroid

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TemplateActivity : AppCompatActivity() {
    
    /**
     * Created first in onCreate and released in onDestroy; as a lateinit, any use before onCreate
     * would throw.
     */
    private lateinit var templateManager: TemplateManager
    /**
     * Holds its own mutable copy of the templates and is refilled as a whole through
     * updateTemplates after each save, edit, add or successful delete.
     */
    private lateinit var templateAdapter: TemplateAdapter
    
    // UI Components
    private lateinit var etRentalName: EditText
    private lateinit var etDefaultSleepImage: EditText
    private lateinit var etIdleTimeout: EditText
    private lateinit var switchDeviceLock: Switch
    /**
     * Shows ON or OFF for switchDeviceLock; updateSwitchStatus keeps it in step, both at load time
     * and from the switch listener.
     */
    private lateinit var tvSwitchStatus: TextView
    private lateinit var spinnerDefaultTemplateType: Spinner
    private lateinit var btnSaveSettings: Button
    private lateinit var btnTestTemplate: Button
    private lateinit var recyclerViewTemplates: RecyclerView
    private lateinit var btnAddTemplate: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)
        
        supportActionBar?.title = "Template Manager"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        templateManager = TemplateManager(this)
        
        // initViews must run before loadSettings and setupClickListeners, which use the lateinit
        // views it assigns; setupRecyclerView relies on templateManager from the line above.
        initViews()
        loadSettings()
        setupRecyclerView()
        setupClickListeners()
    }
    
    private fun initViews() {
        etRentalName = findViewById(R.id.etRentalName)
        etDefaultSleepImage = findViewById(R.id.etDefaultSleepImage)
        etIdleTimeout = findViewById(R.id.etIdleTimeout)
        switchDeviceLock = findViewById(R.id.switchDeviceLock)
        tvSwitchStatus = findViewById(R.id.tvSwitchStatus)
        spinnerDefaultTemplateType = findViewById(R.id.spinnerDefaultTemplateType)
        btnSaveSettings = findViewById(R.id.btnSaveSettings)
        btnTestTemplate = findViewById(R.id.btnTestTemplate)
        recyclerViewTemplates = findViewById(R.id.recyclerViewTemplates)
        btnAddTemplate = findViewById(R.id.btnAddTemplate)
        
        // Setup template type spinner
        val templateTypes = arrayOf("Text Template", "Image Template")
        // Position 0 is text and position 1 is image; loadSettings and saveSettings map positions
        // to the strings "text" and "image", so reordering this array would swap the stored type.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, templateTypes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDefaultTemplateType.adapter = adapter
    }
    
    private fun setupRecyclerView() {
        // The three callbacks go in the order edit, delete, send; toMutableList gives the adapter
        // its own copy of the list.
        templateAdapter = TemplateAdapter(
            templateManager.getTemplates().toMutableList(),
            { template -> editTemplate(template) },
            { template -> deleteTemplate(template) },
            { template -> sendTemplate(template) }
        )
        
        recyclerViewTemplates.layoutManager = LinearLayoutManager(this)
        recyclerViewTemplates.adapter = templateAdapter
    }
    
    private fun loadSettings() {
        etRentalName.setText(templateManager.getRentalName())
        etDefaultSleepImage.setText(templateManager.getDefaultSleepImage())
        etIdleTimeout.setText(templateManager.getIdleTimeout().toString())
        // The change listener is attached later in setupClickListeners, so setting isChecked here
        // does not update the label; the next call does it explicitly.
        switchDeviceLock.isChecked = templateManager.isDeviceLockEnabled()
        
        // Update switch status display
        updateSwitchStatus(templateManager.isDeviceLockEnabled())
        
        val defaultType = templateManager.getDefaultTemplateType()
        // Any stored value other than "text" selects Image Template, so "image" and an
        // unrecognised string both give index 1.
        val typeIndex = if (defaultType == "text") 0 else 1
        spinnerDefaultTemplateType.setSelection(typeIndex)
    }
    
    private fun setupClickListeners() {
        btnSaveSettings.setOnClickListener {
            saveSettings()
        }
        
        btnTestTemplate.setOnClickListener {
            testDefaultTemplate()
        }
        
        btnAddTemplate.setOnClickListener {
            addNewTemplate()
        }
        
        // Setup switch listener for device lock
        switchDeviceLock.setOnCheckedChangeListener { _, isChecked ->
            updateSwitchStatus(isChecked)
        }
    }
    
    private fun updateSwitchStatus(isEnabled: Boolean) {
        if (isEnabled) {
            tvSwitchStatus.text = "ON"
            tvSwitchStatus.setTextColor(resources.getColor(R.color.primary_blue, null))
        } else {
            tvSwitchStatus.text = "OFF"
            tvSwitchStatus.setTextColor(resources.getColor(android.R.color.darker_gray, null))
        }
    }
    
    private fun saveSettings() {
        val rentalName = etRentalName.text.toString().trim()
        val defaultSleepImage = etDefaultSleepImage.text.toString().trim()
        val idleTimeoutStr = etIdleTimeout.text.toString()
        val deviceLockEnabled = switchDeviceLock.isChecked
        // Any position other than 0 is saved as "image".
        val defaultTemplateType = if (spinnerDefaultTemplateType.selectedItemPosition == 0) "text" else "image"
        
        // Validation stops at the first failing field and marks only that field; nothing is
        // written until all three checks pass.
        if (rentalName.isEmpty()) {
            etRentalName.error = "Nama rental tidak boleh kosong"
            return
        }
        
        if (defaultSleepImage.isEmpty()) {
            etDefaultSleepImage.error = "URL gambar tidak boleh kosong"
            return
        }
        
        // Empty, non-numeric or out-of-Int-range input falls back to 5 and passes the range check.
        // For example, "abc" saves 5, while "0" or "90" shows the error.
        val idleTimeout = idleTimeoutStr.toIntOrNull() ?: 5
        if (idleTimeout < 1 || idleTimeout > 60) {
            etIdleTimeout.error = "Timeout harus antara 1-60 menit"
            return
        }
        
        // Save settings
        templateManager.setRentalName(rentalName)
        templateManager.setDefaultSleepImage(defaultSleepImage)
        templateManager.setIdleTimeout(idleTimeout)
        templateManager.setDeviceLockEnabled(deviceLockEnabled)
        templateManager.setDefaultTemplateType(defaultTemplateType)
        
        // Refresh template list
        templateAdapter.updateTemplates(templateManager.getTemplates())
        
        Toast.makeText(this, "Pengaturan berhasil disimpan", Toast.LENGTH_SHORT).show()
    }
    
    private fun testDefaultTemplate() {
        // Takes the first template that is both default and auto-send; a default template without
        // autoSendOnIdle counts as not found.
        val defaultTemplate = templateManager.getTemplates().find { it.isDefault && it.autoSendOnIdle }
        if (defaultTemplate != null) {
            sendTemplate(defaultTemplate)
        } else {
            Toast.makeText(this, "Template default tidak ditemukan", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun sendTemplate(template: Template) {
        // The device list is read on the calling thread, and only devices whose isOnline flag is
        // set are targeted.
        val connectedDevices = DatabaseHelper.getInstance(this).getAllDevices().filter { it.isOnline }
        
        if (connectedDevices.isEmpty()) {
            Toast.makeText(this, "Tidak ada TV yang terhubung", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The job lives in lifecycleScope, so it is cancelled with the activity. Devices are sent
        // to one after another on the IO dispatcher, and successCount is changed inside this one
        // coroutine only. With 3 online TVs of which 2 return true, the toast reports 2 of 3.
        lifecycleScope.launch {
            var successCount = 0
            
            withContext(Dispatchers.IO) {
                connectedDevices.forEach { device ->
                    if (templateManager.sendTemplate(template, device.ipAddress, device.port)) {
                        successCount++
                    }
                }
            }
            
            Toast.makeText(this@TemplateActivity, 
                "Template terkirim ke $successCount dari ${connectedDevices.size} TV", 
                Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun editTemplate(template: Template) {
        // The callback runs only when the dialog hands back a template; the list is then reloaded
        // from the manager rather than patched in place.
        TemplateEditDialog.show(this, template) { updatedTemplate ->
            templateManager.updateTemplate(updatedTemplate)
            templateAdapter.updateTemplates(templateManager.getTemplates())
        }
    }
    
    private fun deleteTemplate(template: Template) {
        // Non-deletable templates are refused before any dialog appears. Deletable ones still need
        // confirmation, and templateManager.deleteTemplate can still return false.
        if (!template.isDeletable) {
            Toast.makeText(this, "Template sistem tidak dapat dihapus, hanya bisa diedit", Toast.LENGTH_SHORT).show()
            return
        }
        
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Hapus Template")
            .setMessage("Apakah Anda yakin ingin menghapus template '${template.name}'?")
            .setPositiveButton("Hapus") { _, _ ->
                if (templateManager.deleteTemplate(template.id)) {
                    templateAdapter.updateTemplates(templateManager.getTemplates())
                    Toast.makeText(this, "Template berhasil dihapus", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Template tidak dapat dihapus", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }
    
    private fun addNewTemplate() {
        // Passing null opens the dialog for a new template instead of an existing one.
        TemplateEditDialog.show(this, null) { newTemplate ->
            templateManager.addTemplate(newTemplate)
            templateAdapter.updateTemplates(templateManager.getTemplates())
        }
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.template_menu, menu)
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_upload_image -> {
                val intent = Intent(this, ImageUploadActivity::class.java)
                // Request code 1002 marks the upload screen and 1001 the gallery; onActivityResult
                // dispatches on these same numbers, so both places must change together.
                startActivityForResult(intent, 1002)
                true
            }
            R.id.action_s3_gallery -> {
                val intent = Intent(this, S3ImageGalleryActivity::class.java)
                // Opens the gallery in selection mode so that it returns a chosen URL through
                // EXTRA_SELECTED_IMAGE_URL.
                intent.putExtra(S3ImageGalleryActivity.EXTRA_SELECTION_MODE, true)
                startActivityForResult(intent, 1001)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A cancelled result or missing data is ignored, and an empty URL leaves the field
        // unchanged. A returned URL only fills the field and is stored only when Save is pressed.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                1001 -> {
                    val selectedImageUrl = data.getStringExtra(S3ImageGalleryActivity.EXTRA_SELECTED_IMAGE_URL)
                    if (!selectedImageUrl.isNullOrEmpty()) {
                        etDefaultSleepImage.setText(selectedImageUrl)
                    }
                }
                1002 -> {
                    val uploadedImageUrl = data.getStringExtra(ImageUploadActivity.EXTRA_UPLOADED_URL)
                    if (!uploadedImageUrl.isNullOrEmpty()) {
                        etDefaultSleepImage.setText(uploadedImageUrl)
                    }
                }
            }
        }
    }
    
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Android calls onUserInteraction for key, touch and trackball events, so resetActivity
        // runs on every interaction while this screen is shown.
        templateManager.resetActivity()
    }
    
    override fun onResume() {
        super.onResume()
        // Also covers a return from the gallery or upload screen with no touch yet.
        templateManager.resetActivity()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy; the manager is not used after this point.
        templateManager.destroy()
    }
}
