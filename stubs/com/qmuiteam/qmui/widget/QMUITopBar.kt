// Stand-in for QMUI's top bar: a title and a back button.
package com.qmuiteam.qmui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class QMUITopBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun t(title: String) = TextView(context).apply {
        text = title
        addView(this)
    }

    fun p() = Button(context).apply {
        text = "返回"
        addView(this, 0)
    }
}
