/*
 * Holds a visualization's uri, file name and optional backing file.
 */
package com.lanvobex.milk_debug.data

import java.io.File

class VisualizationProperties(
    val uri: String,
    val fileName: String,
    val file: File?
)
