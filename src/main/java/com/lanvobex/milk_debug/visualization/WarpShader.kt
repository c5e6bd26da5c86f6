package com.lanvobex.milk_debug.visualization

class WarpShader : VisualizationShader {
    constructor(map: LinkedHashMap<String, String>) : super(map) {
        // Both constructors set the same "warp_" prefix that parse uses to pick this shader's
        // keys.
        setLinePrefix("warp_");
    }

    constructor(code: String) : super(code) {
        setLinePrefix("warp_")
    }

}
