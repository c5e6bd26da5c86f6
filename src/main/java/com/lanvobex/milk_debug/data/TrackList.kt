/*
 * Holds one FileSoundTrack per entry of a directory and tracks which entry is current. Changes by
 * index and by property both go through the _currentSoundTrack setter, which calls every
 * registered listener even when the value is unchanged.
 */
package com.lanvobex.milk_debug.data

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class TrackList(private val trackDir : File) {

    /**
     * A copy-on-write list lets a listener add or remove listeners while it is being notified.
     */
    private val trackSelectedListeners : CopyOnWriteArrayList<((SoundTrack?) -> Unit)> = CopyOnWriteArrayList()

    /**
     * The directory is listed once, at construction; an unreadable directory gives an empty list.
     */
    private val list = trackDir.listFiles()?.map{ FileSoundTrack(it) } ?: emptyList()

    /**
     * The initial pick is the track with this exact name, otherwise the first track, otherwise
     * null; listeners are not called for it.
     */
    private var _currentSoundTrack: SoundTrack? =
        list.firstOrNull { it.name == "Animal Pop - Last Stop" } ?: list.firstOrNull()
        set(value) {
            field = value
            trackSelectedListeners.forEach{it(_currentSoundTrack)}
        }

    fun setCurrentTrack(index: Int) {
        // An out-of-range index sets null and still notifies listeners with null.
        _currentSoundTrack = list.getOrNull(index)
    }

    var currentTrack: SoundTrack?
        get() = _currentSoundTrack
        set(value) {
            _currentSoundTrack = value
        }

    val currentTrackIndex
        get() = list.indexOf(_currentSoundTrack)

    fun listAllTracks(): List<SoundTrack> = list

    fun addTrackSelectedListener(trackSelectedListener: ((SoundTrack?) -> Unit)) {
        trackSelectedListeners.add(trackSelectedListener)
    }

    fun removeTrackSelectedListener(trackSelectedListener: ((SoundTrack?) -> Unit)) {
        trackSelectedListeners.remove(trackSelectedListener)
    }

}
