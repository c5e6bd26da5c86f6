/*
 * Stores app state in a private SharedPreferences file named after the package. Ad and reward
 * flags use explicit keys and commit through one shared editor, while settings such as sorting,
 * unviewed visualizations and the promo counter are delegated properties that open a fresh editor
 * and apply. Pro mode and the recent file live only in companion fields, so every instance shares
 * them and they reset when the process restarts.
 */
package com.lanvobex.milk_debug.data

import android.content.Context
import android.content.SharedPreferences
import com.lanvobex.milk_debug.ui.Order
import com.lanvobex.milk_debug.ui.Sort
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppPreferences(val context: Context) {

    private val pref: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * Created once and reused by every keyed setter; each put is written with commit, which blocks
     * until saved.
     */
    private val editor: SharedPreferences.Editor = pref.edit()
    var isProModeEnabled: Boolean
        get() = proMode
        set(enabled) {
            proMode = enabled
        }

    fun isAdsRemoved(): Boolean = pref.getBoolean("ads_removed", false)

    fun setAdsRemoved(value: Boolean) {
            editor.putBoolean("ads_removed", value)
                .commit()
        }

    fun adsLastShown(): Long = pref.getLong("ads_shown", 0L)

    fun setAdsLastShown(time: Long) {
        editor.putLong("ads_shown", time)
            .commit()
    }

    /**
     * Each preset gets its own key, e.g. id abc is stored as reward:abc; unknown ids read as
     * false.
     */
    fun isPresetUnlockedByReward(presetId: String) = pref.getBoolean("reward:${presetId}", false)

    fun setPresetUnlockedByReward(presetId: String) {
        editor.putBoolean("reward:${presetId}", true)
            .commit()
    }

    fun setRewardLastGiven(time: Long) {
        editor.putLong("last_reward_time", time)
            .commit()
    }

    fun rewardLastGiven(): Long = pref.getLong("last_reward_time", 0L)

    // === settings ===

    private var filesSort: Int by sharedPrefs(0)
    private var filesSortOrder: Int by sharedPrefs(0)

    /**
     * A null argument keeps the stored value; enums are saved by ordinal, so reordering Sort or
     * Order constants changes what saved values mean.
     */
    fun setFilesSortParams(sort: Sort? = null, order: Order? = null) {
        sort?.let { filesSort = it.ordinal }
        order?.let { filesSortOrder = it.ordinal }
    }

    fun fileSortParams(): Pair<Sort, Order> = Pair(Sort.values()[filesSort], Order.values()[filesSortOrder])

    private var unviewedVis: Set<String> by sharedPrefs(emptySet())

    fun unviewedVisualizations(): Set<String> = unviewedVis

    fun setVisualizationViewed(vis: String) {
        // Copies the set before editing and reassigns it so the delegate writes the new set;
        // removing an absent entry changes nothing.
        unviewedVis = unviewedVis.toMutableSet().apply {
            remove(vis)
        }
    }

    fun addUnviewedVisualization(vis: String) {
        unviewedVis = unviewedVis.toMutableSet().apply {
            add(vis)
        }
    }

    fun recentMilkFile(): String = recentFile

    fun setRecentMilkFile(name: String) {
        recentFile = name
    }

    private var promoShownPref: Int by sharedPrefs(0)

    /**
     * Counts true calls: after three, 3 >= 3 gives true; a false call resets the count to 0.
     */
    fun isPromoShown() = promoShownPref >= 3

    fun setPromoShown(value: Boolean) {
        if (value) promoShownPref += 1
        else promoShownPref = 0
    }

    private fun <T: Any> sharedPrefs(t: T) = Preference(t)

    /**
     * Keys are the property names, so renaming filesSort or unviewedVis switches to a new key and
     * loses saved values.
     */
    private inner class Preference<T: Any>(private val default_: T): ReadWriteProperty<Any?, T> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = findPreference(property.name, default_)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            putPreference(property.name, value)

        @Suppress("UNCHECKED_CAST")
        private fun findPreference(name: String, default: T): T = with(pref) {
            // The default's runtime type picks the getter; a set default is copied into a HashSet
            // of strings.
            val res: Any? = when (default) {
                is Long -> getLong(name, default)
                is String -> getString(name, default)
                is Int -> getInt(name, default)
                is Boolean -> getBoolean(name, default)
                is Float -> getFloat(name, default)
                is Collection<*> -> getStringSet(name, default.toHashSet() as Set<String>)
                else -> throw IllegalArgumentException(
                    "This type cannot be saved into Preferences")
            }

            res as T
        }

        private fun putPreference(name: String, value: T) = with(pref.edit()) {
            when (value) {
                is Long -> putLong(name, value)
                is String -> putString(name, value)
                is Int -> putInt(name, value)
                is Boolean -> putBoolean(name, value)
                is Float -> putFloat(name, value)
                is Collection<*> -> putStringSet(name, value.map { it.toString() }.toHashSet())
                else -> throw IllegalArgumentException(
                    "This type cannot be saved into Preferences"
                )
            }.apply()
        }
    }

    companion object {
        private var proMode: Boolean = false
        private var recentFile: String = ""
    }
}
