/*
 * Contract for named milk files: check, create, save visualization properties to, list, fetch
 * (possibly null) and delete by name or instance.
 */
package com.lanvobex.milk_debug.data

interface LocalMilkFilesStorage {
    fun hasFile(name: String): Boolean

    fun saveToFile(properties: VisualizationProperties, name: String)

    fun createNewFile(name: String)

    fun deleteFile(name: String)

    fun deleteFile(file: MilkFile)

    fun listAllFiles(): List<String>

    fun getFile(name: String): MilkFile?
}
