/*
 * Shows the visualization's raw params, warp code and comp code in three editable fields, filled
 * from the injected property editor when the view is created. The toolbar's OK button writes all
 * three fields back through the same editor and then commits them. The scroll offset is stored in
 * the companion object when the view is destroyed, and is restored through a posted call, which
 * runs once the ScrollView has been laid out and has content to scroll.
 */
package com.lanvobex.milk_debug.ui.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.koin.android.ext.android.inject

class CodeEditorFragment : Fragment(), FragmentWithToolbar {

    private val propertiesEditor: VisualizationPropertyEditor by inject()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_code_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<EditText>(R.id.edittext_params).setText(propertiesEditor.getRawParams())
        requireView().findViewById<EditText>(R.id.edittext_warp).setText(propertiesEditor.getWarpCode())
        requireView().findViewById<EditText>(R.id.edittext_comp).setText(propertiesEditor.getCompCode())

        (view as ScrollView).post { view.scrollTo(0, scrollPos) }
    }

    override fun getToolbarView(): View? {
        val layoutInflater = LayoutInflater.from(context)

        // The fragment's root is passed only for layout params and the view is not attached to it,
        // so this must be called while the fragment's view exists; the cast fails on a null view.
        val tbView = layoutInflater.inflate(R.layout.toolbar_code_fragment, view as ViewGroup, false)
        tbView.findViewById<ImageView>(R.id.b_ok).apply { setOnClickListener { applyCode() } }
        return tbView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Falls back to 0 when no view is left, so the next view opens at the top.
        scrollPos = view?.scrollY ?: 0
    }

    /**
     * All three setters run before the single commitChanges call, so one commit applies the params
     * and both code fields together.
     */
    private fun applyCode() {
        requireView().findViewById<EditText>(R.id.edittext_params).apply {
            propertiesEditor.setRawParams(text.toString())
        }
        requireView().findViewById<EditText>(R.id.edittext_comp).apply {
            propertiesEditor.setCompCode(text.toString())
        }
        requireView().findViewById<EditText>(R.id.edittext_warp).apply {
            propertiesEditor.setWarpCode(text.toString())
        }
        propertiesEditor.commitChanges()
        Toast.makeText(context, "Applied", Toast.LENGTH_SHORT).show()
    }
    companion object {

        /**
         * Lives in the companion object, so one value is shared by every instance and outlives
         * each fragment, but not the process.
         */
        var scrollPos: Int = 0
        @JvmStatic
        fun newInstance() = CodeEditorFragment()
    }
}
