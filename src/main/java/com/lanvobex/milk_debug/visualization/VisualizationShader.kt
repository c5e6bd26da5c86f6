/*
 * Stores shader code as a list of normalized lines, each split into code and a trailing //
 * comment. It rebuilds them into a map keyed by a prefix plus the 1-based position.
 */
package com.lanvobex.milk_debug.visualization

open class VisualizationShader {

    protected class Line(string: String) {
        val string: String
        var comment: String?

        init {
            // Trims, cuts at the first //, and collapses runs of spaces, so "  a  =  b; // x"
            // gives "a = b; " with the comment " x".
            this.string = string.trim().substringBefore("//").replace(" +".toRegex(), " ")
            comment = string.trim().substringAfter("//", "")
                .let { if (it.isNotEmpty()) it else null }
        }

        /**
         * Only the code part is compared, so lines that differ just in their comments are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Line

            if (string != other.string) return false

            return true
        }

        override fun hashCode(): Int {
            return string.hashCode()
        }
    }

    protected var linePrefix = ""
    protected var lines = mutableListOf<Line>()

    constructor(code: String) {
        lines = code.split("\n").filter { !it.isBlank() }.map { Line(it) }.toMutableList()
    }

    constructor(map: LinkedHashMap<String, String>) {
        // The map's keys are dropped; only the entry order decides line order, and blank values
        // are skipped.
        lines = map.entries.filter { it.value.isNotBlank() }.map { Line(it.value) }.toMutableList()
    }

    /**
     * Keys are renumbered from list order on every read, so an inserted line shifts the keys of
     * every line after it.
     */
    val map get() = lines.mapIndexed { i, x ->
        "$linePrefix${i + 1}" to x.string + (x.comment?.let { "//$it" } ?: "")
    }.toMap()
}
