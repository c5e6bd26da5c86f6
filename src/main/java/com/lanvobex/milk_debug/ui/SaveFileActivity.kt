/*
 * Lets the user save the current visualization properties to a named .milk file, or pick and
 * delete existing files from a list. onCreate wires the views and asks for storage permission.
 * loadFiles then fills the adapter from file storage, either on resume or once permission is
 * granted. The files list and selectedPos are shared state: a row click sets selectedPos and shows
 * the delete button, and every reload resets it to -1 and hides the button again. The sort order
 * is read from preferences and written back when the user toggles it.
 */
package com.lanvobex.milk_debug.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvobex.milk_debug.requestStoragePermission
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.STORAGE_CODE
import com.lanvobex.milk_debug.ads.showFullScreenAd
import com.lanvobex.milk_debug.ads.AdsFragment
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.poweramp.checkRequiredPowerampBuild
import com.lanvobex.milk_debug.poweramp.launchPoweramp
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.ui.dialogs.Result
import com.lanvobex.milk_debug.ui.dialogs.showTwoOptionsDialog
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.koin.android.ext.android.inject

class SaveFileActivity : AppCompatActivity() {

    /**
     * Injected lazily through Koin, so the instance is resolved on first access.
     */
    private val preferences by inject<AppPreferences>()
    private val fileStorage by inject<LocalMilkFilesStorage>()
    private val propEditor by inject<VisualizationPropertyEditor>()
    private val adapter = ListAdapter()
    /**
     * Names in display order; adapter positions index into this list, so it is reassigned together
     * with adapter.list.
     */
    private lateinit var files: List<String>
    /**
     * Index into files of the selected row, or -1 when nothing is selected.
     */
    private var selectedPos: Int = -1
    /**
     * The starting order is the first value of the saved sort parameters.
     */
    private var sort: Sort = preferences.fileSortParams().first


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_file)
        checkRequiredPowerampBuild(this)
        startRescanVisPresets(this)

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Clears the old row's highlight before marking the new one, then copies the name into the
        // edit field so a save overwrites that file.
        adapter.itemClickListener = {
            adapter.setSelected(selectedPos, false)
            selectedPos = it
            adapter.setSelected(selectedPos, true)
            val s = files[selectedPos]
            findViewById<EditText>(R.id.edittext_file_name).setText(s)
            findViewById<ImageView>(R.id.button_delete).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.button_ok).setOnClickListener {
            saveFile()
        }
        findViewById<ImageView>(R.id.button_delete).setOnClickListener {
            deleteSelected()
        }
        findViewById<TextView>(R.id.text_empty).setOnClickListener {
            launchPoweramp()
        }
        // Checked means the default order, not name order.
        findViewById<CheckBox>(R.id.button_sort).isChecked = sort == Sort.DEFAULT
        findViewById<CheckBox>(R.id.button_sort).setOnClickListener {
            sortBy(if (sort == Sort.DEFAULT) Sort.BY_NAME else Sort.DEFAULT)
        }
        findViewById<ImageView>(R.id.button_back).setOnClickListener {
            onBackPressed()
        }
        if (!preferences.isAdsRemoved()) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.view_ad_container, AdsFragment.newInstance())
                    .commit()
        } else {
            findViewById<FrameLayout>(R.id.view_ad_container).visibility = View.GONE
        }
        // Full-screen ad at most once every 3 minutes
        if (!preferences.isAdsRemoved()) {
            // 1000 * 60 * 3 = 180000 ms. The timestamp moves only when showFullScreenAd reports an
            // ad was shown, so a failed attempt lets the next opening try again.
            if (System.currentTimeMillis() > preferences.adsLastShown() + 1000 * 60 * 3) {
                if (showFullScreenAd()) {
                    preferences.setAdsLastShown(System.currentTimeMillis())
                }
            }
        }
        requestStoragePermission()
    }

    override fun onResume() {
        super.onResume()
        // Any exception from loading is dropped here; the permission callback loads the list again
        // once access is granted.
        try {
            loadFiles()
        } catch (ex: Exception) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request is handled; a denial, or a request cancelled with no results, closes
        // the screen because there is nothing to list or save without storage access.
        if (requestCode == STORAGE_CODE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                loadFiles()
            } else {
                finish()
            }
        }
    }

    private fun saveFile() {
        var fileName = findViewById<EditText>(R.id.edittext_file_name).text.toString()
        if (fileName.isBlank()) {
            findViewById<EditText>(R.id.edittext_file_name).error = "Enter file name"
            return
        }
        // Strip a ".milk" the user typed at the end, then add it back once, so "a.milk" and "a"
        // both save as "a.milk".
        fileName = fileName.removeSuffix(".milk")
        // The lambda captures the variable, not its current value, so when it runs it saves under
        // the name with ".milk" already appended.
        val save: () -> Unit = {
            fileStorage.saveToFile(propEditor.properties, fileName)
            Toast.makeText(this, "File saved", Toast.LENGTH_SHORT).show()
            loadFiles()
            startRescanVisPresets(this)
            findViewById<EditText>(R.id.edittext_file_name).setText("")
        }
        fileName += ".milk"
        // An existing name needs confirmation, and save runs only on the positive answer.
        if (fileStorage.hasFile(fileName)) {
            showTwoOptionsDialog(getString(R.string.save),
                    "Replace" + "\n" + fileName + "?") {
                if (it == Result.POSITIVE) {
                    save()
                }
            }
        } else {
            save()
        }
    }

    private fun loadFiles() {
        selectedPos = -1
        findViewById<ImageView>(R.id.button_delete).visibility = View.GONE
        // BY_NAME sorts names ascending; DEFAULT reverses the order returned by listAllFiles.
        files = fileStorage.listAllFiles().let { if (sort == Sort.BY_NAME) it.sorted() else it.reversed() }
        findViewById<TextView>(R.id.text_empty).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        findViewById<CheckBox>(R.id.button_sort).visibility = if (files.isNotEmpty()) View.VISIBLE else View.GONE
        // The row matching the most recently used file stored in preferences is highlighted.
        adapter.list = files.map { ListItem(it, highlighted = preferences.recentMilkFile() == it) }
    }

    private fun deleteSelected() {
        // This is reachable only while the delete button is visible, after a row click has set
        // selectedPos. The name is read before the dialog opens, so the confirmed deletion targets
        // that name.
        val s = files[selectedPos]
        showTwoOptionsDialog(getString(R.string.delete),
                getString(R.string.delete) + "\n" + s + "?") {
            if (it == Result.POSITIVE) {
                fileStorage.deleteFile(s)
                loadFiles()
            }
        }
    }

    private fun sortBy(sort: Sort) {
        // The choice is persisted before the reload, so it survives reopening the screen.
        preferences.setFilesSortParams(sort)
        this.sort = sort
        loadFiles()
        Toast.makeText(this, if (sort == Sort.BY_NAME) "Sorted by name" else "Sorted by date",
                Toast.LENGTH_SHORT).show()
    }
}
