/*
 * Hosts a category pager and stacks preview fragments on top of it in the same container, with
 * currentFragment tracking the topmost one. After each transaction commits, the toolbar slot is
 * refilled from that fragment's getToolbarView. Back removes previews one at a time and falls
 * through to the default behaviour only when the pager is current.
 */
package com.lanvobex.milk_debug.ui.market

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.Category
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar

class MarketActivity : AppCompatActivity() {

    private val categoryPagerFragment = CategoryPagerFragment.newInstance()
    /**
     * Stays null until the first transaction commits; back presses are ignored until then.
     */
    var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_market)

        findViewById<ImageView>(R.id.button_back).apply {
            setOnClickListener { onBackPressed() }
        }

        // The pager becomes current only once the replace has run, so its toolbar is built after
        // it is in the manager.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, categoryPagerFragment)
            .runOnCommit {
                currentFragment = categoryPagerFragment
                updateToolbar(currentFragment)
            }
            .commit()

        // Uses add rather than replace, so the pager and earlier previews stay underneath, and
        // each selection stacks one more preview.
        categoryPagerFragment.onCategorySelected = { category: Category ->
            currentFragment = VisualizationPreviewFragment.newInstance(category)
            supportFragmentManager.beginTransaction()
                .add(R.id.container, currentFragment!!)
                .runOnCommit {
                    updateToolbar(currentFragment)
                }
                .commit()
        }
    }

    override fun onBackPressed() {
        if (currentFragment != null) {
            if (currentFragment == categoryPagerFragment)
                super.onBackPressed()
            else {
                // Clears the leaving preview's toolbar at once, before the removal runs.
                findViewById<FrameLayout>(R.id.view_container).removeAllViews()
                supportFragmentManager.beginTransaction()
                    .remove(currentFragment!!)
                    .runOnCommit {
                        // After the removal, the last screen left in the manager (not the image
                        // loader's headless fragment) becomes current, which is the pager when
                        // only one preview was open.
                        currentFragment = supportFragmentManager.fragments.last { it is FragmentWithToolbar }
                        updateToolbar(currentFragment)
                    }
                    .commit()
            }
        }
    }

    /**
     * A null fragment, or one without a toolbar, leaves the current toolbar views as they are.
     */
    internal fun updateToolbar(currentFragment: Fragment?) {
        val toolbar = currentFragment as? FragmentWithToolbar
        if (toolbar != null) {
            findViewById<FrameLayout>(R.id.view_container).removeAllViews()
            findViewById<FrameLayout>(R.id.view_container)
                .addView(toolbar.getToolbarView())
        }
    }

}
