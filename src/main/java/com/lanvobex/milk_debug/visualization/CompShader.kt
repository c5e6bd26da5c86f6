/*
 * Holds comp-shader code as lines keyed comp_1, comp_2 and so on, with a toggle that adds or
 * removes the inversion statement ret=1-ret; before the body's closing brace.
 */
package com.lanvobex.milk_debug.visualization

class CompShader : VisualizationShader {

    constructor(map: LinkedHashMap<String, String>) : super(map)

    constructor(code: String) : super(code)

    var invertColors: Boolean = false
        set(value) {
            if (value) {
                // Spaces are stripped before comparing, so "ret = 1 - ret;" counts as already
                // present and is not added twice.
                if (!lines.any { it.string.replace(" ", "") == "ret=1-ret;" }) {
                    // Insert before the closing brace of the shader body, which may carry
                    // spaces or a comment after it
                    lines.add(
                        lines.indexOfLast { it.string.trim().startsWith("}") },
                        Line("ret=1-ret;")
                    )
                }
            } else {
                lines.removeAll { it.string.replace(" ", "") == "ret=1-ret;" }
            }
            field = value
        }

    init {
        linePrefix = "comp_"
        // Runs after the superclass has filled lines, so the flag is read from the loaded code; if
        // the line is there, the setter inserts nothing.
        invertColors = lines.any { it.string.replace(" ", "") == "ret=1-ret;" }
    }

    companion object {
        fun createEmpty() = CompShader(
            linkedMapOf(
                "comp_1" to "shader_body",
                "comp_2" to "{",
                "comp_3" to "}"
            )
        )
    }
}
