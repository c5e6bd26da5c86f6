/*
 * Part of the host (Robolectric stands in for the phone): Robolectric's ParcelFileDescriptor has
 * no detachFd, which the debug player uses to hand its descriptor to the native side. Detaching
 * here hands the descriptor over for good: the Java side neither closes nor collects it.
 */
package com.lanvobex.milk_debug

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class DetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    private var detached = false

    @Implementation
    fun detachFd(): Int {
        val fd = getFd()
        detached = true
        handedOver += this // keeps the open file from being collected, which would close the descriptor
        return fd
    }

    @Implementation
    override fun close() {
        if (!detached) super.close()
    }

    companion object {
        private val handedOver = mutableListOf<Any>()
    }
}
