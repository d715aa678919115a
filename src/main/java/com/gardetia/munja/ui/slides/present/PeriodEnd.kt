package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlideDeck

/**
 * Once-per-run guard for the After Report. [onRun] returns the report exactly
 * once when handed a finished run, then returns null.
 */
class PeriodEnd {
    var hasReported: Boolean = false
        private set

    /**
     * The flag is set before the report is built, so a report that throws still counts as
     * delivered and is never retried.
     */
    internal fun onRun(deck: SlideDeck, run: PresentRun): AfterReport? =
        if (run.finished && !hasReported) {
            // Unfinished runs leave the flag untouched, so the first finished run still reports.
            hasReported = true
            AfterTheBell.report(deck, run.bankedSeconds())
        } else null
}
