/*
 * Builds a preset's display file name and reads a "metadata-origin" value from the leading
 * metadata lines of a preset. The File and MilkFile overloads run the same parsing, and the
 * VisualizationProperties overload hands its file to the File one.
 */
package com.lanvobex.milk_debug.data

import java.io.File

fun createFileName(preset: Preset): String {
    return "PowerMilk - ${preset.categoryId} - ${preset.name}"
}

fun getOrigin(file: File): String? {
    val metaData = mutableListOf<String>()
    // Only the leading block of metadata lines is considered
    for (line in file.readLines()) {
        // The byte-order mark is stripped so a first line that starts with one still matches; the
        // first line not starting with "metadata" ends the scan.
        if (line.trim().replace("\ufeff", "").startsWith("metadata")) {
            metaData.add(line)
        } else {
            break
        }
    }
    metaData.forEach() {
        // With limit 2, any later '=' stays in the value; e.g. `metadata-origin = "a=b"` gives key
        // "metadata-origin " and value a=b once trimmed and unquoted.
        val parts = it.split("=", limit = 2)
        if (parts[0].trim().replace("\ufeff", "") == "metadata-origin") {
            // The first matching line wins, and every double quote in the value is removed.
            return parts[1].trim().replace("\"", "")
        }
    }
    return null
}

fun getOrigin(file: MilkFile): String? {
    val metaData = mutableListOf<String>()
    // Only the leading block of metadata lines is considered
    for (line in file.getInputStream().bufferedReader().readLines()) {
        if (line.trim().replace("\ufeff", "").startsWith("metadata")) {
            metaData.add(line)
        } else {
            break
        }
    }
    metaData.forEach() {
        val parts = it.split("=", limit = 2)
        if (parts[0].trim().replace("\ufeff", "") == "metadata-origin") {
            return parts[1].trim().replace("\"", "")
        }
    }
    return null
}

fun getOrigin(visualizationProperties: VisualizationProperties): String? {
    val file = visualizationProperties.file
    // Returns null without reading when there is no file or it is missing on disk.
    if (file != null && file.exists()) {
        return getOrigin(file)
    }
    return null
}
