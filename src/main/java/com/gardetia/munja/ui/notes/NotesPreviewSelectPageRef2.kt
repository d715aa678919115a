package com.gardetia.munja.ui.notes

/** Forwards a selected page index to [NotesViewModel.selectPage]. */
internal class NotesPreviewSelectPageRef2(
  private val receiver: NotesViewModel,
) : (Int) -> Unit {
    /**
     * The index is passed on unchanged, with no bounds check here.
     */
    override operator fun invoke(index: Int) = receiver.selectPage(index)
}
