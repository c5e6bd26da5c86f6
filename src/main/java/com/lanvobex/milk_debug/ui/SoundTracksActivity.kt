/*
 * Shows the injected TrackList's tracks in a RecyclerView and marks the row whose index equals
 * currentTrackIndex. Tapping a row makes that position the current track and closes the screen, so
 * the adapter position must index the same order that listAllTracks() returns.
 */
package com.lanvobex.milk_debug.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.TrackList
import org.koin.android.ext.android.inject

/**
 * Lists the tracks; the current one is highlighted, and picking one makes it current.
 */
class SoundTracksActivity : AppCompatActivity() {
    /**
     * Koin resolves this lazily, on its first read in onCreate.
     */
    private val trackList by inject<TrackList>()
    private val adapter = ListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_tracks)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@SoundTracksActivity)
            adapter = this@SoundTracksActivity.adapter
        }
        // The highlight is computed once here; this screen does not rebuild the list if the
        // current track changes later.
        adapter.list = trackList.listAllTracks().mapIndexed { i, track ->
            ListItem(track.name, highlighted = i == trackList.currentTrackIndex)
        }
        // The clicked position is passed straight to setCurrentTrack, then finish() returns to the
        // caller.
        adapter.itemClickListener = { pos ->
            trackList.setCurrentTrack(pos)
            finish()
        }
        findViewById<ImageView>(R.id.button_back).setOnClickListener { onBackPressed() }
    }
}
