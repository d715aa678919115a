package com.gardetia.munja.ui.slides

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.slides.DeckVersion

/**
 * Writing the value makes composables that read this state recompose.
 */
private fun setVersion(
    state: MutableState<DeckVersion>,
    version: DeckVersion,
) {
    state.value = version
}

private fun setText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * A null value is stored as is and clears the field rather than being skipped.
 */
private fun setOptionalInt(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun setSecondOptionalInt(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun setThirdOptionalInt(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun readText(state: androidx.compose.runtime.State<String>): String = state.value

private fun readVersion(state: androidx.compose.runtime.State<DeckVersion>): DeckVersion = state.value

private fun readRenameText(state: MutableState<String>): String = state.value

private fun setRenameText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Passes the current text unchanged, so an empty or blank name reaches onSubmit as is; any
 * trimming or rejection is left to onSubmit.
 */
private fun submitRename(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onSubmit(state.value)
}

private fun submitRenameFromState(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
) {
    onSubmit(state.value)
}

private fun readFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun readFloatValue(state: androidx.compose.runtime.State<Float>): Float = state.value
