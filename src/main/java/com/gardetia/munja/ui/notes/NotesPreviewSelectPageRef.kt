package com.gardetia.munja.ui.notes

/** Forwards a selected page index to [NotesViewModel.selectPage]. */
internal class NotesPreviewSelectPageRef(
  private val receiver: NotesViewModel,
) : (Int) -> Unit {
    /**
     * The return type comes from selectPage, so selectPage must return Unit to match (Int) ->
     * Unit.
     */
    override operator fun invoke(index: Int) = receiver.selectPage(index)
}
