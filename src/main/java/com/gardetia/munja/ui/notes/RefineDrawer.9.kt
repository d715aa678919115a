/*
 * Builds the palette of refinement chips for a note set, each pairing a label with the instruction
 * it sends and a category string (Language, Visuals or Content). The diagram chip also carries
 * subjects from nearby pages and a promptFor that turns a chosen subject into its request. Two
 * helpers write Compose MutableState values, one for a text box and one for the pending chip.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.RefineScope

/**
 * The palette of refinement chips offered for a set, with the diagram
 * subjects taken from the set's pages around the current page.
 */
private fun palette(
    set: NoteSet,
    currentPage: Int,
): List<RefineChip> {
    // Computed once per call; only the diagram chip receives these subjects.
    val subjects = diagramSubjects(set.pages, currentPage)
    // Only the Marathi chip sets scope to WholeSet; all others take RefineChip's default scope,
    // and the final chip also takes the default category while sending the same grade-based
    // instruction as the first.
    return listOf(
        // ── Language ──
        RefineChip(
            RefineAsks.simplerFor(set.grade),
            RefineAsks.simplerInstruction(set.grade),
            "Language",
        ),
        RefineChip(
            "मराठी version",
            "Rewrite the whole set in Marathi, in Devanagari, keeping English technical terms in brackets.",
            "Language",
            scope = RefineScope.WholeSet,
        ),
        RefineChip(
            "Add Marathi terms in brackets",
            "Keep the English text and add the Marathi term in brackets after each key word.",
            "Language",
        ),
        // ── Visuals ──
        RefineChip(
            "Add a labelled diagram",
            "Add a labelled diagram to this page.",
            "Visuals",
            hint = "Of what?",
            subjects = subjects,
            promptFor = { RefineAsks.diagramOf(it) },
        ),
        RefineChip("More colour", "Use more colour and more visual blocks.", "Visuals"),
        RefineChip("Fewer pictures", "Use fewer figures and more written explanation.", "Visuals"),
        RefineChip("Bigger text for printing", "Make the text bigger and plainer so it prints clearly.", "Visuals"),
        // ── Content ──
        RefineChip("Make it shorter", "Make it shorter and keep only what matters most.", "Content"),
        RefineChip("More detail", "Explain it in more detail, with a worked example.", "Content"),
        RefineChip("Add 5 questions at the end", "Add five practice questions at the end.", "Content"),
        RefineChip("Add a real-life example", "Add a real-life example a student would recognise.", "Content"),
        RefineChip("Simpler language", RefineAsks.simplerInstruction(set.grade)),
    )
}

/** Writes a text box's string. */
private fun setTextState(
    state: MutableState<String>,
    text: String,
) {
    // Writing value notifies Compose, so composables reading this state recompose with the new
    // text.
    state.value = text
}

/** Writes the chip currently awaiting its follow-up subject. */
private fun setChipState(
    state: MutableState<RefineChip?>,
    chip: RefineChip?,
) {
    // Passing null clears the pending chip.
    state.value = chip
}
