/*
 * Shows the about screen with the authors' HTML text, the build version, a pro mode badge and an
 * ad slot unless ads are removed. Every fifth tap on the image sets the pro mode preference,
 * broadcasts ENABLE_PRO_MODE and recreates the activity. The new instance's updateUi then reads
 * the stored flag to pick the image and show the badge, so the screen state comes from preferences
 * and not from fields.
 */
package com.lanvobex.milk_debug.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import com.lanvobex.milk_debug.BuildConfig
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ads.AdsFragment
import com.lanvobex.milk_debug.data.AppPreferences
import org.koin.android.ext.android.getKoin

class AboutActivity : AppCompatActivity() {
    private val preferences by lazy { getKoin().get<AppPreferences>() }
    /**
     * Kept only in this instance and not saved, so recreate() starts a new count at zero.
     */
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageView>(R.id.button_back).apply {
            setOnClickListener { onBackPressed() }
        }

        findViewById<TextView>(R.id.text_authors).apply {
            text = getString(R.string.authors_text).fromHtml()
        }

        findViewById<ImageView>(R.id.view_image).apply {
            setOnClickListener {
                count++
                if (count % 5 == 0) {
                    preferences.isProModeEnabled = true
                    sendBroadcast(Intent(ENABLE_PRO_MODE))
                    recreate()
                }
            }
        }

        if (preferences.isAdsRemoved()) {
            findViewById<FrameLayout>(R.id.view_ad_container).apply {
                visibility = View.GONE
            }
        } else {
            // replace drops any fragment already in the container, so a recreated activity ends up
            // with one ad fragment there.
            supportFragmentManager.beginTransaction()
                .replace(com.powermilk.spectrumkit.R.id.view_ad_container, AdsFragment.newInstance())
                .commit()
        }
        // Runs last so the image and badge reflect the stored flag, including right after a
        // recreate.
        updateUi()
    }

    private fun updateUi() {
        val isProModeEnabled = preferences.isProModeEnabled

        findViewById<ImageView>(R.id.view_image).apply {
            setImageDrawable(
                AppCompatResources.getDrawable(
                    this@AboutActivity, if (isProModeEnabled) R.drawable.ic_hi_s else R.drawable.ic_hi
                )
            )
        }

        findViewById<TextView>(R.id.text_pro_mode).apply {
            visibility = if (isProModeEnabled) View.VISIBLE else View.GONE
        }

        findViewById<TextView>(R.id.text_version).apply {
            text = "ver ${BuildConfig.VERSION_NAME}"
        }
    }
}
