/*
 * Shows the presets of one category in a pager that seems endless and lets the user save, unlock
 * or load the preset on screen. onViewCreated sets up the adapter, a page callback, the arrow
 * buttons and the click handler. The page callback marks the preset viewed, updates the counter,
 * makes it current in sharedProperties and rebinds the toolbar save button. A page click either
 * buys a locked preset or, after confirmation, loads an unlocked one into the editor and reports
 * it through onPresetLoaded.
 */
package com.lanvobex.milk_debug.ui.market

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.Category
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.Preset
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.createFileName
import com.lanvobex.milk_debug.hasStoragePermission
import com.lanvobex.milk_debug.poweramp.checkRequiredPowerampBuild
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.requestStoragePermission
import com.lanvobex.milk_debug.ui.dialogs.Result
import com.lanvobex.milk_debug.ui.dialogs.showOneOptionsDialog
import com.lanvobex.milk_debug.ui.dialogs.showTwoOptionsDialog
import com.lanvobex.milk_debug.ui.fromHtml
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.ui.setThemeColor
import com.lanvobex.milk_debug.visualization.SharedVisualizationProperties
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor

import org.koin.android.ext.android.inject

import kotlin.math.max

class VisualizationPreviewFragment : Fragment(R.layout.fragment_visualization_preview), FragmentWithToolbar {

    // The category id and the start position are kept in the arguments, so a fragment the system
    // recreates finds both again.
    val category: Category by lazy { presetManager.listCategories().first { it.id == requireArguments().getString("category") } }

    /**
     * Koin's inject delegates resolve each dependency lazily, on first access.
     */
    private val propertyEditor : VisualizationPropertyEditor by inject()
    internal val sharedProperties : SharedVisualizationProperties by inject()
    internal val presetManager : PresetManager by inject()
    internal val fileStorage : LocalMilkFilesStorage by inject()

    override fun getToolbarView() = toolbar
    /**
     * The fragment's own view is used as the layout parent, so this must first be read after the
     * view exists; before that the cast of a null view fails.
     */
    internal val toolbar by lazy { LayoutInflater.from(context).inflate(R.layout.toolbar_vis_preview_fragment, view as ViewGroup, false)  }

    /**
     * Read from the arguments on every access, so requireArguments throws for an instance not
     * built through newInstance.
     */
    private val initPosition get() = requireArguments().getInt("position")
    internal val adapter = PreviewPagerAdapter()

    /**
     * Called only after the user confirms loading an unlocked preset; the default does nothing.
     */
    var onPresetLoaded : (Preset) -> Unit = {}

    companion object {
        @JvmStatic
        fun newInstance(category: Category, position : Int = 0): VisualizationPreviewFragment {
            return VisualizationPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString("category", category.id)
                    putInt("position", position)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = category.allPresets
        // With no presets the pager is never set up and adapter.list stays empty, so onDestroyView
        // also skips removeCurrent; the dialog's callback leaves the screen.
        if (list.isEmpty()) {
            showTwoOptionsDialog(
                getString(R.string.went_wrong_text),
                getString(R.string.presets_not_loaded_text),
                positiveString = "OK", negativeString = "CANCEL") {
                activity?.onBackPressed()
            }
            return
        }

        if (category.name == "CLOUD") {
            view.findViewById<TextView>(R.id.text_count).setThemeColor(Color.BLACK)
        }

        view.findViewById<ViewPager2>(R.id.view_pager).adapter = adapter
        adapter.list = list

        // Runs before the first setCurrentItem fires onPageSelected, which then calls setCurrent
        // with the selected preset's properties.
        sharedProperties.add(list[0].visualizationProperties)

        view.findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(pos: Int) {
                super.onPageSelected(pos)
                val preset = adapter.getItemAtPosition(pos)
                presetManager.setViewed(preset)
                toolbar.findViewById<TextView>(R.id.text_header).text = "Market - " + category.name

                try {
                    view.findViewById<TextView>(R.id.text_count).visibility = View.VISIBLE
                    // Pager positions are mapped back to a one-based index, e.g. pos 12 with 5
                    // presets shows "3/5"; any exception here, such as a presetCount of zero,
                    // hides the counter instead.
                    view.findViewById<TextView>(R.id.text_count).text = "${(pos % category.presetCount) + 1}/${category.presetCount}"
                } catch (e: Exception) {
                    view.findViewById<TextView>(R.id.text_count).visibility = View.GONE
                }

                sharedProperties.setCurrent(preset.visualizationProperties)
                // The save button appears only for an unlocked preset that has no stored file
                // under its generated name. Its listener is set again on each page change, so it
                // saves the preset now on screen.
                if (!preset.locked) {
                    val fileName = createFileName(preset)
                    if (fileStorage.hasFile(fileName)) {
                        toolbar.findViewById<ImageView>(R.id.b_save).visibility = View.GONE
                    } else {
                        toolbar.findViewById<ImageView>(R.id.b_save).visibility = View.VISIBLE
                    }
                    toolbar.findViewById<ImageView>(R.id.b_save).setOnClickListener {
                        activity?.let {
                            checkRequiredPowerampBuild(it)
                            // Without permission it only asks for it and returns, so the user must
                            // tap save again once permission is granted.
                            if (!hasStoragePermission()) {
                                requestStoragePermission()
                                return@setOnClickListener
                            }
                            fileStorage.saveToFile(preset.visualizationProperties, "$fileName.milk")
                            Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
                            toolbar.findViewById<ImageView>(R.id.b_save).visibility = View.GONE

                            startRescanVisPresets(context)
                        }
                    }
                } else {
                    // Clearing the listener keeps a locked page from saving the preset of an
                    // earlier page.
                    toolbar.findViewById<ImageView>(R.id.b_save).visibility = View.GONE
                    toolbar.findViewById<ImageView>(R.id.b_save).setOnClickListener(null)
                }

            }
        })

        adapter.onItemClicked = { preset ->
            if (preset.locked) {
                unlockPreset(preset)
            } else {
                loadPresetToEditor(preset)
            }
        }

        // start near the middle of the endless pager, on the requested preset
        view.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem((Int.MAX_VALUE / 2 / adapter.list.size) * adapter.list.size + initPosition, false)

        // The start item is a multiple of the list size plus initPosition, e.g. 4 presets and
        // position 2 give 268435455 × 4 + 2 = 1073741822, which maps back to preset 2. Starting so
        // far from both ends makes the max clamp and the open right arrow unlikely to ever reach a
        // limit.
        view.findViewById<ImageView>(R.id.b_left).setOnClickListener {
            view.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(max(0, view.findViewById<ViewPager2>(R.id.view_pager).currentItem - 1))
        }
        view.findViewById<ImageView>(R.id.b_right).setOnClickListener {
            view.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem( view.findViewById<ViewPager2>(R.id.view_pager).currentItem + 1)
        }
    }

    /**
     * Removes the current entry only when onViewCreated got far enough to add one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (adapter.list.isNotEmpty()) {
            sharedProperties.removeCurrent()
        }
    }

    /**
     * Any result other than POSITIVE leaves the editor unchanged and does not call onPresetLoaded.
     */
    private fun loadPresetToEditor(preset: Preset) {
        showTwoOptionsDialog(message = getString(R.string.unsaved_changes_warning_text), backgroundColorRes = 0) { result ->
            if (result == Result.POSITIVE) {
                propertyEditor.loadProperties(preset.visualizationProperties)
                onPresetLoaded.invoke(preset)
            }
        }
    }

    private fun unlockPreset(preset: Preset) {
        // On success the category's presets are read again so the pages show the new lock state.
        // The preset is stored as a file, and the fragment view stays invisible until the
        // thank-you dialog's callback runs.
        presetManager.purchasePreset(preset.id) {  isSuccess ->
            if (isSuccess) {
                val list = category.allPresets

                // refresh the preset list
                if (list.isEmpty()) {
                    return@purchasePreset
                }
                adapter.list = list
                adapter.notifyDataSetChanged()
                Toast.makeText(context, "Unlocked", Toast.LENGTH_SHORT).show()

                val fileName = createFileName(preset)
                fileStorage.saveToFile(preset.visualizationProperties, "$fileName.milk")

                startRescanVisPresets(context)

                view?.visibility = View.INVISIBLE
                showOneOptionsDialog("", getString(R.string.thank_you_text), "OK") {
                    view?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Reports Int.MAX_VALUE items for any non-empty list and maps each position back with the
     * modulo of the list size, e.g. position 7 with 3 presets binds preset 1.
     */
    class PreviewPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var onItemClicked : (Preset) -> Unit = {}

        var list : List<Preset> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Divides by the list size, so it must only be called once the list is non-empty, as the
         * page callback is.
         */
        fun getItemAtPosition(pos : Int) = list[pos % list.size]
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.preset_page, parent, false)
            return PresetVH(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val preset = list[position % list.size]
            if (holder is PresetVH) holder.bind(preset)
        }

        override fun getItemCount(): Int {
            if (list.isEmpty()) return 0
            return Int.MAX_VALUE
        }

        inner class PresetVH(view : View) : RecyclerView.ViewHolder(view) {

            val nameText : TextView = itemView.findViewById(R.id.text_name)
            val lock : ImageView = itemView.findViewById(R.id.image_lock)
            val applyButton : TextView = itemView.findViewById(R.id.b_apply)

            fun bind(preset: Preset) {
                // New presets get a small superscript marker, appended as HTML and rendered by
                // fromHtml.
                nameText.text = (preset.name + if (preset.new) " <sup><font color='#EAB234'><small>new</small></font></sup>" else "").fromHtml()
                // INVISIBLE rather than GONE keeps the layout the same whether a preset is locked
                // or not.
                lock.visibility = if (preset.locked) View.VISIBLE else View.INVISIBLE
                applyButton.visibility = if (preset.locked) View.INVISIBLE else View.VISIBLE

                // Set on every bind so a recycled holder reports the preset it now shows.
                // onItemClicked is read from the outer adapter at click time, so the handler the
                // fragment assigns later still takes effect.
                itemView.setOnClickListener {
                    onItemClicked.invoke(preset)
                }
            }
        }
    }
}
