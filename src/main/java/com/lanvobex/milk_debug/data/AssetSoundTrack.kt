/*
 * Sound track addressed by a uri string, whose name defaults to it.
 */
package com.lanvobex.milk_debug.data

class AssetSoundTrack(uri: String, name: String = uri): SoundTrack(name, uri)
