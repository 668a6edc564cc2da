/*
 * Holds the running Application in a static field set in onCreate, giving other code a Context and
 * the compressed-video folder.
 */
package com.zennerio.aklfgn.qianyi

import android.app.Application
import android.os.Environment
import java.io.File

class App : Application() {

    // Compressed videos go to shared storage, in a folder made when missing.
    val videoDir: String
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "compress")
                .apply { mkdirs() }.path

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: App

        /**
         * Throws if called before onCreate has set app, since the field is lateinit.
         */
        fun getContext() = app
    }
}
