/*
 * Splits the map into keys starting with "warp_" and "comp_" and builds one shader for each
 * non-empty group, warp first.
 */
package com.lanvobex.milk_debug.visualization


fun parse(map: LinkedHashMap<String, String>): List<VisualizationShader> {
    val warp = map.filter { it.key.startsWith("warp_") } as LinkedHashMap<String, String>
    val comp = map.filter { it.key.startsWith("comp_") } as LinkedHashMap<String, String>
    return listOfNotNull(
        if (warp.isNotEmpty()) WarpShader(warp) else null,
        if (comp.isNotEmpty()) CompShader(comp) else null
    )
}
