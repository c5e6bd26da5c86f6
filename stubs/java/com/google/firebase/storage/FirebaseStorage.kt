/*
 * Stand-in for firebase-storage, which no registry serves: only the classes and members the app
 * calls. The bucket is a folder of this machine, named by the system property
 * "firebase.storage.dir" (by default "bucket" in the app's files folder); objects are its files
 * and prefixes its sub-folders. Results are carried by the real play-services tasks package.
 */
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor(private val root: File) {
    val reference: StorageReference get() = StorageReference(root, "")

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val dir = System.getProperty("firebase.storage.dir")
                ?: File(FirebaseApp.getInstance().applicationContext.filesDir, "bucket").path
            return FirebaseStorage(File(dir))
        }
    }
}
