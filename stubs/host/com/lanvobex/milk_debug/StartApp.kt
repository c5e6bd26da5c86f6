/*
 * The start: plays the phone's part for this app, with Robolectric as the host. It sets up the
 * host stand-ins (the player app, the storage bucket over stubs/bucket), lets Robolectric start the
 * manifest's App, then creates, starts, resumes and idles the launcher activity, prints the texts
 * on the screen and writes a screenshot to target/start/main-screen.png.
 * Run by the README's start command; it is not one of the tests.
 */
package com.lanvobex.milk_debug

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    companion object {
        init {
            System.setProperty("firebase.storage.dir", File("stubs/bucket").absolutePath)
        }

        /** The texts of the visible views under the given one, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun screenshot(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun start() {
        val activity = startLauncher()
        idle(1000)

        println("Screen of ${activity.javaClass.simpleName}:")
        texts(activity.window.decorView).forEach { println("  $it") }
        val png = File("target/start/main-screen.png")
        screenshot(activity, png)
        println("Screenshot: ${png.absolutePath}")
    }
}
