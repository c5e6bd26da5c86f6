/*
 * A RecyclerView adapter that shows ListItem names in a single row layout and tracks a selected
 * flag on each item. Replacing list redraws everything, and setSelected redraws one row. Clicks
 * are passed to itemClickListener as positions. The caller then usually calls setSelected and can
 * read the chosen items back with getSelected.
 */
package com.lanvobex.milk_debug.ui

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvobex.milk_debug.R

class ListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list always triggers a full redraw, but changing a flag on an item inside it
     * does not.
     */
    var list: List<ListItem> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    var itemClickListener: (Int) -> Unit = {}

    /**
     * Out-of-range positions such as -1 or list.size are ignored silently.
     */
    fun setSelected(pos: Int, selected: Boolean) {
        if (pos in 0 until list.size) {
            list[pos].selected = selected
            notifyItemChanged(pos)
        }
    }

    fun getSelected() = list.filter { it.selected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.milk_list_item, parent, false)
        return ItemVH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ItemVH -> holder.bind(list[position])
        }
    }

    override fun getItemCount() = list.size

    inner class ItemVH(view: View): RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.text_name)

        fun bind(listItem: ListItem) {
            nameTextView.text = listItem.name

            // The position is read when the click happens, not at bind time, so it stays correct
            // after rows move.
            itemView.setOnClickListener {
                itemClickListener.invoke(adapterPosition)
            }

            nameTextView.isSelected = listItem.selected

            // Only the underline bit is set or cleared, so any other paint flags on the view are
            // kept.
            nameTextView.paintFlags =
                if (listItem.selected) nameTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                else nameTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()

            nameTextView.setTextColor(
                if (listItem.highlighted) Color.parseColor("#EAB234") else Color.WHITE)
        }
    }
}
