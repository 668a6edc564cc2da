// Stand-in for the ad network: fills the ad slot with a plain placeholder, no network.
package com.ads

import android.view.ViewGroup
import android.widget.TextView

object AdStandIn {

    fun show(container: ViewGroup) {
        container.addView(TextView(container.context).apply { text = "广告" })
    }
}
