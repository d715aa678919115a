package com.gardetia.munja.ui.notes

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion

private fun readString(state: State<String>): String = state.value

private fun readVersion(state: State<NoteVersion>): NoteVersion = state.value

private fun writeString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeVersion(state: MutableState<NoteVersion>, value: NoteVersion) {
    state.value = value
}

/**
 * The keyboard path and the button path both submit whatever text the state currently holds.
 */
private fun renameFromKeyboard(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
    keyboardController: KeyboardActionScope,
) {
    onSubmit(readString(state))
}

private fun renameFromButton(onSubmit: (String) -> Unit, state: MutableState<String>) {
    onSubmit(readString(state))
}

/**
 * Joins the non-null parts with " · ", and only the subject can drop out as null. Example: grade
 * 7, subject null, 1 page gives "Class 7 · 1 page · " followed by the language label.
 */
private fun previewMeta(set: NoteSet): String =
    listOfNotNull(
        "Class ${set.grade}",
        set.subject,
        "${set.pages.size} page${if (set.pages.size == 1) "" else "s"}",
        languageLabel(set.language),
    ).joinToString(" · ")
