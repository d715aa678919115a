/*
 * Packs the home screen state, view model, overview items, photo intake, hold flag, settled map,
 * page renderer, total count and four callbacks into one (Composer, Int) -> Unit object. Calling
 * it sends every value to slidesHomeScreenLambda8, with the Composer and int last.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.runtime.Composer
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.notes.PhotoIntake
import com.gardetia.munja.ui.notes.render.NotePageRenderer

/**
 * onToggleHold, onOpen and onDelete share the () -> Unit type, so only their positions tell them
 * apart.
 */
internal class SlidesHomeScreenLambda8(
    private val state: SlidesState,
    private val model: SlidesViewModel,
    private val items: List<SlidesOverviewItem>,
    private val intake: PhotoIntake,
    private val holding: Boolean,
    private val settled: Map<String, Boolean>,
    private val renderer: NotePageRenderer,
    private val total: Int,
    private val onToggleHold: () -> Unit,
    private val onPick: (String) -> Unit,
    private val onOpen: () -> Unit,
    private val onDelete: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Keep this order in step with slidesHomeScreenLambda8's parameters.
        slidesHomeScreenLambda8(
            state,
            model,
            items,
            intake,
            holding,
            settled,
            renderer,
            total,
            onToggleHold,
            onPick,
            onOpen,
            onDelete,
            `$changed`,
            `$changed1`,
            p1,
            p2
        )
    }
}
