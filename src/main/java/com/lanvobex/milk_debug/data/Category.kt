/*
 * Groups presets under an id, asking the PresetManager for each list on every access, with
 * equality and hashing by id alone.
 */
package com.lanvobex.milk_debug.data

class Category(
    val id: String,
    val name: String,
    val image: Any,
    private val presetManager: PresetManager
) {
    val allPresets: List<Preset> get() = presetManager.listAll(id)
    /**
     * Unlike the other members, this is computed once at construction, so it stays fixed if the
     * manager's list changes.
     */
    val presetCount: Int = allPresets.size
    val lockedPresets: List<Preset> get() = presetManager.listLocked(id)
    val unlockedPresets: List<Preset> get() = presetManager.listUnlocked(id)
    val hasNewPresets: Boolean get() = allPresets.any { it.new }
    val unlockedPresetCount: Int get() = allPresets.count { !it.locked }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Category

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
