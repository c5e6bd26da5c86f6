/*
 * Keeps presets as .milk files in a fixed folder on external storage, and the folder is created
 * when the object is built. hasFile and deleteFile match names only on the text before the first
 * ".milk". Exceptions in saving and deleting are swallowed without logging.
 */
package com.lanvobex.milk_debug.data

import android.os.Environment
import java.io.File

class MilkFilesStorage : LocalMilkFilesStorage {

    private val dirPath = Environment.getExternalStorageDirectory().toString() +
            File.separator + "Android/data/_com.lanvobex.audioplayer/milk_presets"

    private val directory = File(dirPath).apply { mkdirs() }

    override fun createNewFile(name: String) {
    }

    override fun saveToFile(properties: VisualizationProperties, name: String) {
        try {
            val file = properties.file!!

            // validate throws for a name that does not end in .milk, and the catch below swallows
            // it, so nothing is written.
            val targetFile = File(dirPath, name).validate()
            targetFile.createNewFile()

            file.copyTo(targetFile, overwrite = true)
        } catch (e: Exception) {
            // nothing
        }
    }

    override fun getFile(name: String): MilkFile? {
        val file = File(dirPath, name)
        return if (file.exists()) MilkFile(name, file, null) else null
    }

    override fun hasFile(name: String): Boolean {
        // substringBefore cuts at the first ".milk", so "a.milk.milk" and "a" both reduce to "a".
        return listAllFiles().any { it.substringBefore(".milk") == name.substringBefore(".milk") }
    }

    override fun deleteFile(name: String) {
        try {
            // Only the first matching file is deleted. listFiles returns null if the folder is
            // missing, and then nothing happens.
            directory.listFiles()
                ?.find{it.name.substringBefore(".milk") == name.substringBefore(".milk")}
                ?.delete()
        } catch (e: Exception) {
            // nothing
        }
    }

    override fun deleteFile(file: MilkFile) {
    }

    /**
     * The extension check is case-sensitive, so "X.MILK" is not listed.
     */
    override fun listAllFiles() = directory.listFiles()
        ?.filter { it.extension == "milk" }
        ?.map { it.name }
        ?: emptyList()

    private fun File.validate(): File {
        if (this.extension != "milk") throw Exception("Wrong file extension")
        return this
    }

}
