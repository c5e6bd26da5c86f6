/*
 * Hosts a MilkSurfaceView and drives a Visualizer that Koin builds from the activity, that view
 * and the current track. Once the view exists the visualizer is injected, and half a second later
 * it starts playing and the fragment registers itself as the shared properties' delegate, so
 * visualize can forward VisualizationProperties to it. Resume and pause start and stop the surface
 * view and the visualizer together. Destroying the view cancels a pending start, unregisters the
 * delegate and destroys the visualizer. Because the visualizer is lateinit, every callback that
 * touches it relies on onViewCreated having run first.
 */
package com.lanvobex.milk_debug.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanvobex.milk.MilkSurfaceView
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.SoundTrack
import com.lanvobex.milk_debug.data.TrackList
import com.lanvobex.milk_debug.data.VisualizationProperties
import com.lanvobex.milk_debug.visualization.SharedVisualizationProperties
import com.lanvobex.milk_debug.visualization.Visualizer
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class VisualizationFragment : Fragment()
    , SharedVisualizationProperties.VisualizerDelegate
{

    companion object {
        @JvmStatic
        fun newInstance(): VisualizationFragment {
            return VisualizationFragment()
        }
    }

    private val sharedProperties: SharedVisualizationProperties by inject()
    private val trackList: TrackList by inject()
    // Read once when the fragment is constructed, and the visualizer is created with this track.
    private var soundTrack: SoundTrack? = trackList.currentTrack

    private lateinit var visualizer: Visualizer
    private val handler = Handler()

    // A null track pauses the visualizer; any other track is handed to it.
    private val trackChangeListener: (SoundTrack?) -> Unit = { track: SoundTrack? ->

        track?.let {
            visualizer.setTrack(it)
        } ?: run {
            visualizer.pause()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visualization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Injected here rather than as a field because its parameters need the inflated view and
        // an attached activity.
        visualizer = inject<Visualizer> {
            parametersOf(activity!!, requireView().findViewById<MilkSurfaceView>(R.id.milk_view), soundTrack)
        }.value

        // Start playback a little after the surface has been laid out
        handler.postDelayed({
            visualizer.play()
            sharedProperties.setVisualizerDelegate(this)
        }, 500)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared before destroy so no further properties reach a destroyed visualizer, and a
        // delayed start that has not run yet is dropped.
        handler.removeCallbacksAndMessages(null)
        sharedProperties.setVisualizerDelegate(null)
        visualizer.destroy()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MilkSurfaceView>(R.id.milk_view).start()
        visualizer.play()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MilkSurfaceView>(R.id.milk_view).stop()
        visualizer.pause()
    }

    override fun visualize(prop: VisualizationProperties) {
        visualizer.applyProperties(prop)
    }

}
