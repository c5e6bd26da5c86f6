/*
 * Sound track for a file, named without extension, addressed by file uri.
 */
package com.lanvobex.milk_debug.data

import android.net.Uri
import java.io.File

class FileSoundTrack(val file: File): SoundTrack(file.nameWithoutExtension, Uri.fromFile(file).toString())
