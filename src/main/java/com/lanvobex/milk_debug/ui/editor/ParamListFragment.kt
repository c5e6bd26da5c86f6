/*
 * Builds one row per entry of the subclass's params inside layout_params. Each row's seek bar and
 * buttons are wired to the shared VisualizationPropertyEditor, and each row's redraw closure is
 * kept in rows, so any editor change event redraws every row. Subclasses supply title and params,
 * and params is first read in onViewCreated. The change listener is added when the view is built
 * and removed in onDestroyView, and rows is cleared at the same point.
 */
package com.lanvobex.milk_debug.ui.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.OnSeekBarInputCompleteListener
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.visualization.Param
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.koin.android.ext.android.inject

/**
 * An editor tab of labelled values: each row has a seek bar over the value's range, minus, plus
 * and reset, and every change is committed to the editor at once.
 */
abstract class ParamListFragment : Fragment(), FragmentWithToolbar {
    protected val propertiesEditor by inject<VisualizationPropertyEditor>()

    abstract val title: String
    abstract val params: List<Pair<String, Param>>

    /**
     * Holds one redraw closure per row, in params order. They capture row views, so they are
     * dropped together with the view.
     */
    private val rows = mutableListOf<() -> Unit>()
    /**
     * A single lambda instance is used so that removeChangeListener can match the one passed to
     * addChangeListener. The event argument is ignored and every row refreshes.
     */
    private val editorListener: (Any) -> Unit = { rows.forEach { it() } }

    /**
     * Adapts an editor getter, setter and reset to a Param. The bounds are constant lambdas and
     * the format is "%.0f" for integers, "%.2f" otherwise. get() is read once for the starting
     * value and kept for later refreshes, set runs on apply and reset runs on reset.
     */
    protected fun param(min: Float, max: Float, step: Float, isInteger: Boolean, get: () -> Float, set: (Float) -> Unit, reset: () -> Unit) =
        Param({ max }, { min }, step, if (isInteger) "%.0f" else "%.2f", isInteger, get(), get, onApply = set, onReset = reset)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_params, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.layout_params)
        params.forEach { (name, param) ->
            val row = layoutInflater.inflate(R.layout.param_row, list, false)
            val seekBar = row.findViewById<SeekBar>(R.id.seekbar_position)
            val value = row.findViewById<TextView>(R.id.text_value)
            row.findViewById<TextView>(R.id.text_name).text = name
            // Re-reads the value, then maps normalized onto the 0..100 seek bar. For example,
            // normalized 0.375 gives progress 37, because toInt truncates.
            val show = {
                param.refresh()
                value.text = param.stringValue
                seekBar.progress = (param.normalized * 100).toInt()
            }
            // Every user action runs the same three steps in this order: change the Param, write
            // it through apply, then commit the editor.
            val commit = { change: () -> Unit ->
                change()
                param.apply()
                propertiesEditor.commitChanges()
            }
            seekBar.setOnSeekBarChangeListener(object : OnSeekBarInputCompleteListener {
                // Progress in 0..100 maps back to 0..1, so 50 becomes 0.5. This runs through
                // OnSeekBarInputCompleteListener's onValueChanged.
                override fun onValueChanged(progress: Int) = commit { param.setNormalized(progress / 100f) }
            })
            row.findViewById<ImageView>(R.id.b_minus).setOnClickListener { commit { param.minus() } }
            row.findViewById<ImageView>(R.id.b_plus).setOnClickListener { commit { param.plus() } }
            // Reset does not call apply: param.reset is called and then the editor commits.
            row.findViewById<ImageView>(R.id.b_reset).setOnClickListener {
                param.reset()
                propertiesEditor.commitChanges()
            }
            // Fills the row once now; after that, editorListener redraws it.
            show()
            rows += show
            list.addView(row)
        }
        propertiesEditor.addChangeListener(editorListener)
    }

    /**
     * Unregisters before rows is cleared, so no event can reach closures over views that are being
     * destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        propertiesEditor.removeChangeListener(editorListener)
        rows.clear()
    }

    /**
     * Inflates against the fragment's own view as parent without attaching to it, so the view must
     * already exist when this is called.
     */
    override fun getToolbarView(): View {
        val toolbarView = LayoutInflater.from(context).inflate(R.layout.toolbar_header, view as ViewGroup, false)
        toolbarView.findViewById<TextView>(R.id.text_header).text = title
        return toolbarView
    }
}
