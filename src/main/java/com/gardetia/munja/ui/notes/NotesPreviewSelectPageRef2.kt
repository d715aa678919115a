package com.gardetia.munja.ui.notes

/** Forwards a selected page index to [NotesViewModel.selectPage]. */
internal class NotesPreviewSelectPageRef2(
  private val receiver: NotesViewModel,
) : (kotlin.Int) -> Unit {
    /**
     * The index is passed on unchanged, with no bounds check here.
     */
    override operator fun invoke(index: kotlin.Int) = receiver.selectPage(index)
}
