/*
 * Keeps all the arguments of one NotesPage call in read-only fields, so a Function2 taking only a
 * Composer and an Int can replay it.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.runtime.Composer

import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.ui.notes.render.NotePageRenderer

// Re-invokes NotesPage with the captured arguments.
class NotesPageRestart(
    val state: NotesState,
    val model: NotesViewModel,
    val map: Map<*, *>,
    val renderer: NotePageRenderer,
    val visible: Boolean,
    val title: String,
    val editing: Boolean,
    val onOpen: Function1<*, *>,
    val onTitleChange: Function1<*, *>,
    val onBack: Function0<*>,
    val onPageSelect: Function1<*, *>,
    val onDelete: Function0<*>,
    val changed: Int,
    val changedBits: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The fields keep their declared order, followed by p1 and p2. A p2 that is null or not an Int
     * throws before NotesPage is reached.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? = NotesPage(state, model, map, renderer, visible, title, editing, onOpen, onTitleChange, onBack, onPageSelect, onDelete, changed, changedBits, p1 as Composer, p2 as Int)
}
