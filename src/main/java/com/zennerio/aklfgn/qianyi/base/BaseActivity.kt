/*
 * Gives every screen one startup order: set the layout, then run initView. Back presses go to
 * handleExit, which finishes unless a subclass overrides it. Permission answers are handed to
 * PermissionUtils so it can run any waiting callback.
 */
package com.zennerio.aklfgn.qianyi.base

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.zennerio.aklfgn.qianyi.util.PermissionUtils
import com.ads.AdStandIn

abstract class BaseActivity : Activity() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initData() {}

    open fun handleExit() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
    }

    fun loadAd(container: ViewGroup) {
        AdStandIn.show(container)
    }

    override fun onBackPressed() {
        handleExit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionUtils.onRequestPermissionsResult(grantResults)
    }
}
