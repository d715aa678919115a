/*
 * Holds the arguments of one NotesHomeScreen call so that a two-argument function can repeat that
 * call later.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.runtime.Composer

import com.gardetia.munja.core.notes.NotesState

// Re-invokes NotesHomeScreen with the captured arguments.
class NotesHomeScreenRestart(
    val state: NotesState,
    val model: NotesViewModel,
    val list: List<*>,
    val intake: PhotoIntake,
    val expanded: Boolean,
    val index: Int,
    val selected: Boolean,
    val onSelect: Function1<*, *>,
    val onBack: Function0<*>,
    val onEdit: Function1<*, *>,
    val onDismiss: Function0<*>,
    val changed: Int,
    val changedBits: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The Composer and the Int arrive untyped, so anything else fails a cast before
     * NotesHomeScreen runs; changed and changedBits are passed through unaltered.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? = NotesHomeScreen(state, model, list, intake, expanded, index, selected, onSelect, onBack, onEdit, onDismiss, changed, changedBits, p1 as Composer, p2 as Int)
}
