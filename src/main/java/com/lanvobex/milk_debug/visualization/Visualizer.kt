/*
 * Ties a debug audio player to the Milk renderer that draws onto the given surface view.
 * Construction opens the track, or "song.ogg" when none is given, and leaves it paused at the
 * initial seek. It then sets renderer-wide preferences and registers a resolver that gives the
 * renderer the player's shared buffer handle. Playback calls go to the player, and the getters
 * return 0 when there is no player. Presets load onto the surface view and then fade in.
 */
package com.lanvobex.milk_debug.visualization

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.util.Log
import com.lanvobex.milk.ALog
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk.MilkAudioSourceResolver
import com.lanvobex.milk.MilkRenderer
import com.lanvobex.milk.MilkSurfaceView
import com.lanvobex.milk.MilkViewAPI
import com.lanvobex.milk.data.RestMilkPresets
import com.lanvobex.milk_debug.DebugOSLPlayer
import com.lanvobex.milk_debug.data.SoundTrack
import com.lanvobex.milk_debug.data.VisualizationProperties
import java.lang.ref.WeakReference

class Visualizer(
    val appContext: Context,
    val milkSurfaceView: MilkSurfaceView,
    var soundTrack: SoundTrack? = null
) {
    private var mSongUri: String
    /**
     * Position sought right after each player is created; nothing shown changes it from 0.
     */
    private var mSongInitialSeek = 0
    private var sDebugOSLPlayer: WeakReference<DebugOSLPlayer>? = null
    private var mAudioSourceResolver: MilkAudioSourceResolver? = null
    private var mDebugOSLPlayer: DebugOSLPlayer? = null

    init {
        // Falls back to "song.ogg" when no track is given; setupPlayer opens mSongUri.
        mSongUri = soundTrack?.uri ?: "song.ogg"
        setupPlayer()
        setUpRenderer()
    }

    private fun setUpRenderer() {
        mAudioSourceResolver = object : MilkAudioSourceResolver {

            override fun getAshmemFDAndSerial(): Long {
                // fd and serial of the debug player's shared audio buffer, or -1 without a player
                val ret = mDebugOSLPlayer?.fdAndSerial ?: -1L
                ALog.e(TAG, "getAshmemFDAndSerial=0x${java.lang.Long.toHexString(ret)}")
                return ret
            }
        }

        // These calls go through MilkRenderer and MilkAPI rather than this instance, so each new
        // Visualizer reapplies them for the whole renderer.
        MilkRenderer.ensureCacheDirs(appContext)
        MilkRenderer.changeDefaultPrefs(MilkRenderer.PREF_FLAG_HD, true)
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30002 (3.2) turns
        // GLES3 on and 0x20000 (2.0) does not; a missing configuration counts as 0.
        MilkRenderer.setEnableGLES3(((appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000)
        MilkRenderer.setDefaultAudioSourceResolver(mAudioSourceResolver)
        MilkAPI.Prefs.milk_presets_sort = RestMilkPresets.SORT_AUTHOR
    }

    private fun setupPlayer() {
        // Releases a previous player that is still live before a new one is opened from mSongUri.
        mDebugOSLPlayer?.let {
            if (!it.isReleased) {
                it.release()
                mDebugOSLPlayer = null
            }
        }

        val uri = Uri.parse(mSongUri)
        val pfd = appContext.contentResolver.openFileDescriptor(uri, "r")

        // use closes the descriptor when the block ends, so the player is built, paused and seeked
        // while it is still open.
        pfd.use {
            mDebugOSLPlayer = DebugOSLPlayer(appContext, it, 0, 0, OUTPUT_LATENCY)
            mDebugOSLPlayer!!.pause()
            mDebugOSLPlayer!!.seek(mSongInitialSeek)
        }

    }

    private fun loadPreset(milk: MilkViewAPI, uri: String, file: String) {
        Log.e(TAG, "loadPreset=$uri file=$file")
        milk.loadPreset(uri, file, false)
    }

    fun applyProperties(properties: VisualizationProperties) {
        loadPreset(milkSurfaceView, properties.uri, properties.fileName)
        milkSurfaceView.fadeIn(0)
    }

    fun setTrack(track: SoundTrack) {
        throw NotImplementedError()
    }

    fun seek(millis: Int) {
        mDebugOSLPlayer?.let {
            // Requests at or past the end land one second before it, e.g. duration 180000 and
            // millis 200000 gives 179000, while 5000 stays 5000.
            val newPosition = if (millis >= it.getDurationMs()) it.getDurationMs() - 1000 else millis
            it.seek(newPosition)
        }
    }

    fun getSeekPos(): Int {
        return mDebugOSLPlayer?.getPositionMs() ?: 0
    }

    fun getTrackDuration(): Int {
        return mDebugOSLPlayer?.getDurationMs() ?: 0
    }

    fun destroy() {
        // Pauses the player before releasing it.
        mDebugOSLPlayer?.pause()
        mDebugOSLPlayer?.release()
    }

    fun play() {
        mDebugOSLPlayer?.resume()
    }

    fun pause() {
        mDebugOSLPlayer?.pause()
    }

    companion object {
        const val TAG = "VisualizerTag"
        private const val OUTPUT_LATENCY = 100
    }
}
