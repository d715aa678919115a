// A test-side stand-in for the device's print service: Robolectric's PrintManager hands a job to a
// service that drops it. With @Config(shadows = [ShadowPrintManager::class]) the adapter of each job
// is kept in [jobs] (emptied between tests), so a test can play the print service with it.
package com.gardetia.munja.testing

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += adapter
        return null
    }

    companion object {
        val jobs = mutableListOf<PrintDocumentAdapter>()

        @JvmStatic
        @Resetter
        fun reset() = jobs.clear()
    }
}
