/*
 * Lists the stored preset files so the user can load one into the visualization property editor or
 * delete it. onCreate wires the views, checks the Poweramp build, starts a preset rescan, sets up
 * ads and asks for storage permission. loadFiles rebuilds the list on each resume, after a granted
 * permission, after a delete and after a sort change. Because selectedPos indexes into files and
 * loadFiles replaces that list, each reload also clears the selection and hides the OK and delete
 * buttons until an item is clicked again.
 */
package com.lanvobex.milk_debug.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.STORAGE_CODE
import com.lanvobex.milk_debug.ads.AdsFragment
import com.lanvobex.milk_debug.ads.showFullScreenAd
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.poweramp.checkRequiredPowerampBuild
import com.lanvobex.milk_debug.poweramp.launchPoweramp
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.requestStoragePermission
import com.lanvobex.milk_debug.ui.dialogs.Result
import com.lanvobex.milk_debug.ui.dialogs.showTwoOptionsDialog
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.koin.android.ext.android.getKoin

class FilesActivity : AppCompatActivity() {
    private val propEditor by lazy { getKoin().get<VisualizationPropertyEditor>() }
    private val fileStorage by lazy { getKoin().get<LocalMilkFilesStorage>() }
    private val preferences by lazy { getKoin().get<AppPreferences>() }
    /**
     * -1 means no selection; loadFiles resets it and the item click sets it.
     */
    private var selectedPos = -1
    private val adapter = ListAdapter()
    /**
     * Starts from the first of the stored sort params; sortBy changes and stores it.
     */
    private var sort = preferences.fileSortParams().first
    /**
     * Assigned in loadFiles and read by deleteSelected and loadSelected.
     */
    private lateinit var files: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        checkRequiredPowerampBuild(this)
        startRescanVisPresets(this)


        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@FilesActivity)
            adapter = this@FilesActivity.adapter
        }

        // Clears the old highlight before setting the new one, so the highlight moves with the
        // click.
        adapter.itemClickListener = { pos ->
            adapter.setSelected(selectedPos, false)
            selectedPos = pos
            adapter.setSelected(selectedPos, true)

            findViewById<ImageView>(R.id.button_ok).apply {
                visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.button_delete).apply {
                visibility = View.VISIBLE
            }
        }
        findViewById<ImageView>(R.id.button_ok).apply {
            setOnClickListener { loadSelected() }
        }
        findViewById<ImageView>(R.id.button_delete).apply {
            setOnClickListener { deleteSelected() }
        }

        findViewById<TextView>(R.id.text_empty).apply {
            setOnClickListener { launchPoweramp() }
        }

        findViewById<CheckBox>(R.id.button_sort).apply {
            // Checked means the default order, which the toast in sortBy reports as "Sorted by
            // date".
            isChecked = sort == Sort.DEFAULT
            setOnClickListener { sortBy(if (sort == Sort.DEFAULT) Sort.BY_NAME else Sort.DEFAULT) }
        }

        findViewById<ImageView>(R.id.button_back).apply {
            setOnClickListener { onBackPressed() }
        }

        if (preferences.isAdsRemoved()) {
            findViewById<FrameLayout>(R.id.view_ad_container).apply {
                visibility = View.GONE
            }
        } else {
            supportFragmentManager.beginTransaction()
                .replace(com.powermilk.spectrumkit.R.id.view_ad_container, AdsFragment.newInstance())
                .commit()
        }

        // show a full screen ad at most once every 3 minutes
        if (!preferences.isAdsRemoved() && System.currentTimeMillis() > preferences.adsLastShown() + 180000) {
            // The time is stored only when an ad was shown, so a failed attempt is tried again the
            // next time the screen opens.
            if (showFullScreenAd()) {
                preferences.setAdsLastShown(System.currentTimeMillis())
            }
        }
        // The answer arrives in onRequestPermissionsResult, which loads the files or closes the
        // screen.
        requestStoragePermission()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Runs on every return to the screen so the list matches what storage holds now.
            loadFiles()
        } catch (e: Exception) {
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // A denial or an empty result closes the screen.
            STORAGE_CODE -> {
                // Only the first grant result is checked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFiles()
                } else {
                    finish()
                }
            }
        }
    }

    private fun loadFiles() {
        selectedPos = -1
        findViewById<ImageView>(R.id.button_ok).apply {
            visibility = View.GONE
        }
        findViewById<ImageView>(R.id.button_delete).apply {
            visibility = View.GONE
        }

        val files = fileStorage.listAllFiles()
        // BY_NAME sorts alphabetically; otherwise the storage order is reversed, e.g. [a, b, c]
        // becomes [c, b, a].
        this.files = if (sort == Sort.BY_NAME) files.sorted() else files.reversed()

        findViewById<TextView>(R.id.text_empty).apply {
            visibility = if (this@FilesActivity.files.isEmpty()) View.VISIBLE else View.GONE
        }
        findViewById<CheckBox>(R.id.button_sort).apply {
            visibility = if (this@FilesActivity.files.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Nothing starts selected; an item is marked as recent when its name equals the stored
        // recent file.
        adapter.list = this.files.map { ListItem(it, false, preferences.recentMilkFile() == it) }
    }

    private fun deleteSelected() {
        // The name is taken before the dialog, so the file named in the prompt is the one deleted.
        val name = files[selectedPos]
        showTwoOptionsDialog(getString(R.string.delete), getString(R.string.delete) + "\n" + name + "?") { result ->
            if (result == Result.POSITIVE) {
                fileStorage.deleteFile(name)
                // Reloading also clears the selection, which no longer points at a valid file.
                loadFiles()
            }
        }
    }

    private fun sortBy(param: Sort) {
        // Stored before reloading so the order survives leaving the screen.
        preferences.setFilesSortParams(param)
        sort = param
        loadFiles()
        Toast.makeText(this, if (param == Sort.BY_NAME) "Sorted by name" else "Sorted by date", Toast.LENGTH_SHORT).show()
    }

    private fun loadSelected() {
        val milkFile = files[selectedPos]
        // Saved as recent so the next list marks this file.
        preferences.setRecentMilkFile(milkFile)
        // The !! throws if storage returns null for this name.
        propEditor.loadFromFile(fileStorage.getFile(milkFile)!!)
        Toast.makeText(this, "Preset loaded", Toast.LENGTH_SHORT).show()
        finish()
    }
}
