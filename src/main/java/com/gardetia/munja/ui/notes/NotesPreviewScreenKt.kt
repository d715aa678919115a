package com.gardetia.munja.ui.notes

import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion

// Small state readers and writers for the notes preview screen's flags, text and selected
// version, plus the handlers that duplicate, restore, rename and delete notes through the view model.
private fun duplicateNote(model: NotesViewModel, set: NoteSet, state: MutableState<Boolean>) {
    // Clears the flag before calling the view model, so the dialog this state drives is dismissed
    // even if the duplicate call throws.
    writeFlag(state, false)
    model.duplicate(set.id)
}
private fun restoreVersion(model: NotesViewModel, version: NoteVersion, state: MutableState<NoteVersion?>) {
    // Setting the selected version to null closes the version picker before the restore runs.
    writeVersion(state, null)
    model.restoreVersion(version)
}
private fun renameNote(model: NotesViewModel, state: MutableState<Boolean>, it: String) {
    writeFlag(state, false)
    model.rename(it)
}
private fun deleteNote(model: NotesViewModel, state: MutableState<Boolean>) {
    writeFlag(state, false)
    model.deleteOpen()
}
/**
 * Thin accessors keep every read and write of these states going through one place.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String>): String = state.value
private fun readVersion(state: MutableState<NoteVersion?>): NoteVersion? = state.value
