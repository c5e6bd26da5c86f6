/* Stand-in for the ad SDK's banner view (see Appodeal.kt): an empty frame, as no ad is loaded. */
package com.appodeal.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BannerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
