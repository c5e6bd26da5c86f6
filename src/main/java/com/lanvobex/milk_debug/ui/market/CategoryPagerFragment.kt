/*
 * Shows the preset categories as a horizontal RecyclerView pager, with a toolbar that offers to
 * unlock every preset. onViewCreated loads the categories from PresetManager. If none come back,
 * it shows an error dialog and goes back. Otherwise it fills PagerAdapter, and a tap on a page's
 * preview is passed through onCategorySelected. A successful purchase writes every preset to a
 * .milk file on a background thread, then starts a rescan and closes the loader on the UI thread.
 */
package com.lanvobex.milk_debug.ui.market

import android.app.Activity
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.Category
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.createFileName
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.ui.setThemeColor
import com.lanvobex.milk_debug.ui.dialogs.createLoader
import com.lanvobex.milk_debug.ui.dialogs.showTwoOptionsDialog
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar

import kotlinx.android.synthetic.main.fragment_category_pager.view.view_pager
import kotlinx.android.synthetic.main.toolbar_category_fragment.view.b_buy_all
import kotlinx.android.synthetic.main.toolbar_category_fragment.view.text_header

import org.koin.android.ext.android.inject

class CategoryPagerFragment : Fragment(), FragmentWithToolbar {
    companion object {
        @JvmStatic
        fun newInstance() = CategoryPagerFragment()
    }

    private val presetManager: PresetManager by inject()
    private val fileStorage: LocalMilkFilesStorage by inject()
    private var adapter = PagerAdapter()
    /**
     * Defaults to a no-op, so the host must assign it before a tap can deliver a category.
     */
    var onCategorySelected: (category: Category) -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category_pager, container, false)
    }

    /**
     * Set when the fragment is constructed and read again in onViewCreated, so the pager gets the
     * list current at view creation.
     */
    var list: List<Category> = presetManager.listCategories()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = presetManager.listCategories()
        // The layout manager is set before the empty check, so the pager has one even when the
        // method returns early.
        requireView().view_pager.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // On an empty list the dialog's onComplete presses back, and the pager is left without an
        // adapter.
        if (list.isEmpty()) {
            showTwoOptionsDialog(
                getString(R.string.went_wrong_text),
                getString(R.string.presets_not_loaded_text),
                positiveString = "OK", negativeString = "CANCEL",
                onComplete = {
                    activity?.onBackPressed()
                }
            )
            return
        }
        adapter.let {
            it.list = list
            // The click passes an adapter position, and getItemAt maps it back to a category.
            it.itemClickListener = { pos ->
                val category = adapter.getItemAt(pos)
                onCategorySelected(category)
            }
        }
        requireView().view_pager.adapter = adapter
        tbView.text_header.text = getString(R.string.market)

        // Kept hidden until the pager has been nudged into place
        with(view) {
            visibility = View.INVISIBLE
            // The 1-pixel scroll runs at 50 ms and the view is shown at 200 ms, so the scroll
            // happens while the view is still invisible.
            requireView().view_pager.postDelayed({ requireView().view_pager.smoothScrollBy(1, 0) }, 50)
            postDelayed({ visibility = View.VISIBLE }, 200)
        }
    }

    /**
     * Inflated on first access using the fragment's root view as parent, so the fragment's view
     * must already exist.
     */
    private val tbView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.toolbar_category_fragment, (view as ViewGroup), false)
    }

    /**
     * Each call re-checks the unlock state and replaces the click listener, so the button always
     * matches the latest purchase status.
     */
    override fun getToolbarView(): View = tbView.apply {
        b_buy_all.apply {
            visibility = if (presetManager.isAllPresetsUnlocked()) View.GONE else View.VISIBLE
        }
        b_buy_all.setOnClickListener {
            // The callback gets the purchase result; on false nothing happens.
            presetManager.purchaseAllPresets {
                if (it) {
                    Toast.makeText(this@CategoryPagerFragment.context, "All presets unlocked", Toast.LENGTH_SHORT).show()
                    saveFiles()
                }
            }
        }
    }

    private fun saveFiles() {
        // The loader may be null, which is why every use of it is null-safe.
        val loader = createLoader()
        loader?.show()

        // The file writes run off the main thread; the rescan and the dismiss go back to the UI
        // thread only while the activity is still attached.
        AsyncTask.execute {
            presetManager.listAll().forEach {
                val filename = createFileName(it)
                fileStorage.saveToFile(it.visualizationProperties, "$filename.milk")
            }
            activity?.run {
                runOnUiThread {
                    startRescanVisPresets(context)
                    loader?.dismiss()
                }
            }
        }
    }

    class PagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Width is the preview height times this ratio, e.g. a height of 498 gives a width of 280.
         */
        val aspRatio: Float = 0.562249F
        var list: List<Category> = emptyList()
            set(value) {
                field = value
                // Any new list triggers a full rebind of all pages.
                notifyDataSetChanged()
            }
        var itemClickListener: (index: Int) -> Unit = {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return CategoryVH(inflater.inflate(R.layout.market_page, parent, false)).apply {
                // Page width follows the preview height at a fixed aspect ratio
                itemView.post {
                    // Posted so that it runs after layout, when the preview has a real height;
                    // read earlier, the height would be 0 and so would the width.
                    itemView.layoutParams = itemView.layoutParams.apply {
                        width = (preview.height * aspRatio).toInt()
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Positions run from 0 to list.size - 1, so the modulo keeps them as they are; e.g.
            // with a size of 5, position 3 stays 3.
            val pos = position % list.size
            if (holder is CategoryVH) {
                holder.bind(list[pos])
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Wraps any index into the list, e.g. with a size of 4, index 6 gives 2.
         */
        fun getItemAt(pos: Int) = list[pos % list.size]

        inner class CategoryVH(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = itemView.findViewById(R.id.text_name)
            val preview: ImageView = itemView.findViewById(R.id.image_preview)
            val hint: TextView = itemView.findViewById(R.id.view_hint)
            val count: TextView = itemView.findViewById(R.id.text_count)

            fun bind(category: Category) {
                name.text = category.name.toUpperCase()
                // Requires the item views to be inflated from an Activity context, or this cast
                // fails.
                Glide.with(itemView.context as Activity)
                    .load(category.image)
                    .into(preview)
                // The position is read when tapped, not when bound, so it follows later moves of
                // the item.
                preview.setOnClickListener { itemClickListener(adapterPosition) }
                hint.visibility = if (category.hasNewPresets) View.VISIBLE else View.GONE
                // Shows unlocked over total, e.g. "3/10".
                count.text = "${category.unlockedPresetCount}/${category.presetCount}"
                // Only the category named "CLOUD" gets black count text; all others get white.
                if (category.name == "CLOUD") {
                    count.setThemeColor(Color.BLACK)
                } else {
                    count.setThemeColor(Color.WHITE)
                }
                // The count is hidden for categories that have no presets.
                count.visibility = if (category.presetCount > 0) View.VISIBLE else View.GONE
            }
        }
    }
}
