/*
 * Wraps a preset backed either by a File or by an open ParcelFileDescriptor, and the File wins
 * when both are given. Each call creates a new stream. On the descriptor path, every stream shares
 * one descriptor, which only closeAllStreams releases.
 */
package com.lanvobex.milk_debug.data

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class MilkFile(val name: String, private val file: File?, private val parcelFileDescriptor: ParcelFileDescriptor?) {

    private var fileDescriptor: FileDescriptor? = parcelFileDescriptor?.fileDescriptor

    fun getInputStream() : InputStream {
        return if (file != null)
            FileInputStream(file)
        else FileInputStream(fileDescriptor)
    }

    @Throws(FileNotFoundException::class)
    fun getOutputStream() : OutputStream {
        return if (file != null)
            FileOutputStream(file)
        else FileOutputStream(fileDescriptor)
    }

    /**
     * This closes only the descriptor; streams made from a File must be closed by the caller.
     */
    fun closeAllStreams() {
        parcelFileDescriptor?.close()
    }
}
