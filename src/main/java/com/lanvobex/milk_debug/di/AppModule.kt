/*
 * Sets up the app's Koin dependency graph: preferences, file storage chosen by Android version,
 * purchases, presets, the track cache and the visualization objects. A single AppPurchasesImpl
 * instance is handed out under three interfaces by casting. The property editor is built eagerly
 * at start and copies each change into the shared properties. Each Visualizer the factory creates
 * is kept in a captured variable, and the IPlayer singleton forwards playback calls to the most
 * recent one, returning 0 for positions until one exists.
 */
package com.lanvobex.milk_debug.di

import android.app.Activity
import android.os.Build
import com.lanvobex.milk.MilkSurfaceView
import com.lanvobex.milk_debug.ANDROID_VER_WITH_PRIVATE_EXTERNAL_CACHE
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.billing.AppPurchasesImpl
import com.lanvobex.milk_debug.billing.PurchaseCallbacks
import com.lanvobex.milk_debug.billing.Purchasables
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.MilkContentResolverStorage
import com.lanvobex.milk_debug.data.MilkFilesStorage
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.SoundTrack
import com.lanvobex.milk_debug.data.TrackList
import com.lanvobex.milk_debug.player.IPlayer
import com.lanvobex.milk_debug.visualization.SharedVisualizationProperties
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import com.lanvobex.milk_debug.visualization.Visualizer
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import java.io.File

val appModule = module {

    single { AppPreferences(androidContext()) }
    single<LocalMilkFilesStorage> {
        // The version check runs once, on first resolution, and the chosen storage stays the
        // singleton afterwards.
        if (Build.VERSION.SDK_INT >= ANDROID_VER_WITH_PRIVATE_EXTERNAL_CACHE) {
            MilkContentResolverStorage(androidContext())
        } else {
            MilkFilesStorage()
        }
    }
    single<AppPurchases> { AppPurchasesImpl() }
    // Both casts return the same AppPurchases singleton; resolving either throws
    // ClassCastException if AppPurchasesImpl does not implement that interface.
    single<Purchasables> { get<AppPurchases>() as Purchasables }
    single<PurchaseCallbacks> { get<AppPurchases>() as PurchaseCallbacks }
    single {
        PresetManager(
            androidContext(),
            get(),
            get(),
            get()
        )
    }
    single<TrackList> {
        // mkdirs makes sure the cache directory exists before TrackList receives it; its result is
        // ignored, so an existing directory is fine.
        val tracksDir = File(androidContext().cacheDir, "tracks").apply {
            mkdirs()
        }

        TrackList(tracksDir)
    }

    /** Single instance of the visualization properties, updated by the property editor. */
    single<SharedVisualizationProperties> { SharedVisualizationProperties() }
    // createdAtStart builds this when Koin starts, so the listener and the default preset are in
    // place before anything reads the shared properties.
    single(createdAtStart = true) {
        VisualizationPropertyEditor(androidContext())
            .also { properties ->
                val shared = get<SharedVisualizationProperties>()
                // The listener is added before loading, so any change reported while the preset
                // loads also reaches the shared properties.
                properties.addChangeListener {
                    shared.set(0, it)
                }
                properties.loadFromInputStream(androidContext().assets.open("milk_presets/NEW.milk"))
            }
    }

    // the most recently created visualizer, used by the player below
    var libVisualizer: Visualizer? = null

    // Parameters arrive in this order; each call builds a new Visualizer and replaces the one the
    // player uses.
    factory { (activity: Activity, surfaceView: MilkSurfaceView, soundTrack: SoundTrack) ->
        Visualizer(
            activity,
            surfaceView,
            soundTrack
        ).also { libVisualizer = it }
    }

    single<IPlayer> {
        object : IPlayer {
            override fun play() {
                libVisualizer?.play()
            }

            override fun pause() {
                libVisualizer?.pause()
            }

            override fun setTrack(track: SoundTrack) {
            }

            override fun seekTo(seconds: Long) {
                // Converts seconds to milliseconds, e.g. 90 becomes 90000.
                libVisualizer?.seek((seconds * 1000).toInt())
            }

            override fun getSeekPosition(): Long {
                // Integer division turns milliseconds into whole seconds, e.g. 95500 gives 95.
                return libVisualizer?.getSeekPos()?.toLong()?.div(1000) ?: 0
            }

            override fun getDuration(): Long {
                return libVisualizer?.getTrackDuration()?.toLong()?.div(1000) ?: 0
            }
        }
    }
}
