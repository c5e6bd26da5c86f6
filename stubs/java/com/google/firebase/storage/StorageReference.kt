/* Stand-in for firebase-storage's object reference, over a file of the bucket folder (see FirebaseStorage.kt). */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class StorageReference internal constructor(private val root: File, private val path: String) {
    private val file get() = File(root, path)

    val name: String get() = path.substringAfterLast('/')

    fun child(pathString: String) = StorageReference(root, if (path.isEmpty()) pathString else "$path/$pathString")

    /** The files under this prefix are its items. */
    fun listAll(): Task<ListResult> =
        Tasks.forResult(ListResult(file.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.map { child(it.name) } ?: emptyList()))

    /**
     * Yields a local file URI in this stub, where Firebase Storage yields an HTTPS download URL.
     */
    val downloadUrl: Task<Uri> get() = found { Uri.fromFile(file) }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = found {
        if (file.length() > maxDownloadSizeBytes) throw StorageException(StorageException.ERROR_UNKNOWN)
        file.readBytes()
    }

    /**
     * The metadata here holds no fields, unlike Firebase's, which carries size and content type.
     */
    val metadata: Task<StorageMetadata> get() = found { StorageMetadata() }

    private fun <T> found(result: () -> T): Task<T> =
        if (!file.isFile) Tasks.forException(StorageException(StorageException.ERROR_OBJECT_NOT_FOUND))
        else try {
            Tasks.forResult(result())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}

class ListResult internal constructor(val items: List<StorageReference>)

class StorageMetadata internal constructor()

class StorageException(val errorCode: Int) : Exception("storage error $errorCode") {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
