/*
 * Describes a visualization preset. equals and hashCode use only name, id and categoryId, so
 * presets that differ only in locked, new or visualizationProperties count as equal in sets and
 * maps.
 */
package com.lanvobex.milk_debug.data

class Preset(
    val name: String,
    val id: String,
    val categoryId: String,
    val locked: Boolean,
    val new: Boolean = false,
    val visualizationProperties: VisualizationProperties
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Preset

        if (name != other.name) return false
        if (id != other.id) return false
        if (categoryId != other.categoryId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // The multiply-by-31 steps combine the same three fields that equals compares, which keeps
        // the two consistent.
        result = 31 * result + id.hashCode()
        result = 31 * result + categoryId.hashCode()
        return result
    }
}
