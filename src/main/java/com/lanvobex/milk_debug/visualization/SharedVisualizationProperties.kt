/*
 * Keeps a stack of visualization properties whose top entry is the one shown, and passes that
 * entry to an optional delegate whenever it changes. add pushes, removeCurrent pops, setCurrent
 * replaces the top, and set replaces any entry but notifies only for the top.
 */
package com.lanvobex.milk_debug.visualization

import com.lanvobex.milk_debug.data.VisualizationProperties

class SharedVisualizationProperties {

    interface VisualizerDelegate {
        fun visualize(prop: VisualizationProperties)
    }

    private var visualizerDelegate: VisualizerDelegate? = null
    fun setVisualizerDelegate(delegate: VisualizerDelegate?) {
        this.visualizerDelegate = delegate
        // A newly attached delegate gets the current top at once instead of waiting for the next
        // change.
        stack.lastOrNull()?.let { visualizerDelegate?.visualize(it) }
    }

    private val stack = mutableListOf<VisualizationProperties>()

    /**
     * Possible not thread safe
     */
    fun setCurrent(prop: VisualizationProperties) {
        if (stack.isEmpty()) {
            stack += prop
        } else {
            stack[stack.lastIndex] = prop
        }
        visualizerDelegate?.visualize(prop)
    }

    fun set(index: Int, prop: VisualizationProperties) {
        // On an empty stack the index is ignored and prop becomes the only entry.
        if (stack.isEmpty()) {
            add(prop)
            return
        }
        // An index out of range changes nothing and notifies no one.
        if (index in 0 until stack.size) {
            stack[index] = prop
        }
        if (index == stack.lastIndex) {
            visualizerDelegate?.visualize(prop)
        }
    }

    fun add(prop: VisualizationProperties) {
        stack += prop
        visualizerDelegate?.visualize(prop)
    }

    fun removeCurrent() {
        stack.removeLastOrNull()
        // After popping the last entry, nothing is sent.
        stack.lastOrNull()?.let { visualizerDelegate?.visualize(it) }
    }
}
