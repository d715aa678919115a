/*
 * Builds the app-wide AppContainer once at process start and lets activities read it but not
 * replace it.
 */
package com.gardetia.munja

import android.app.Application

class MunjaApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
