package com.lanvobex.milk_debug.visualization

/**
 * Shader whose lines use the "warp_" prefix, built from a map or code text.
 */
class WarpShader : VisualizationShader {
    constructor(map: LinkedHashMap<String, String>) : super(map) {
        linePrefix = "warp_"
    }

    constructor(code: String) : super(code) {
        linePrefix = "warp_"
    }

}
