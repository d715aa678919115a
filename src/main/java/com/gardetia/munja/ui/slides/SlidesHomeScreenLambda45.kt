/*
 * Holds the slides home screen's state, view model, permission map, canvas, selection and export
 * flags and six callbacks in one object callable as (Composer, Int) -> Unit. Invoking it forwards
 * everything to slidesHomeScreenLambda45, with the caller's Composer and int appended.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.runtime.Composer
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.slides.render.SlideCanvas

/**
 * The two `$changed` ints are fixed at construction and passed on alongside the int given at call
 * time.
 */
internal class SlidesHomeScreenLambda45(
    private val state: SlidesState,
    private val model: SlidesViewModel,
    private val canEdit: Map<String, Boolean>,
    private val canvas: SlideCanvas,
    private val holding: Boolean,
    private val selectedPick: String?,
    private val exporting: Boolean,
    private val everSaved: Int?,
    private val onToggleHold: (String) -> Unit,
    private val onPick: (String) -> Unit,
    private val onOpen: (String) -> Unit,
    private val onNew: () -> Unit,
    private val onDelete: (Int) -> Unit,
    private val onExport: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Order must match slidesHomeScreenLambda45 exactly; onPick and onOpen are both (String)
        // -> Unit, so a swap would compile silently.
        slidesHomeScreenLambda45(
            state,
            model,
            canEdit,
            canvas,
            holding,
            selectedPick,
            exporting,
            everSaved,
            onToggleHold,
            onPick,
            onOpen,
            onNew,
            onDelete,
            onExport,
            `$changed`,
            `$changed1`,
            p1,
            p2
        )
    }
}
