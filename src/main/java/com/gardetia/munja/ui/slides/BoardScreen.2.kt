package com.gardetia.munja.ui.slides

import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesState

private fun isMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

private fun isDuplicateOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDuplicateOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readSlideIndex(opened: MutableState<Int?>): Int? = opened.value

private fun readMoveIndex(beforeIndex: MutableState<Int?>): Int? = beforeIndex.value

private fun readPendingIndex(selectedIndex: MutableState<Int?>): Int? = selectedIndex.value

private fun isSheetOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSheetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readVersionLabel(label: MutableState<String>): String = label.value


private fun isRestoreOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRestoreOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readSelectedVersion(selected: MutableState<DeckVersion?>): DeckVersion? = selected.value

private fun isRetimeOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRetimeOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isTitleEditOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setTitleEditOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isRenameOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRenameOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isDeleteOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDeleteOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isMoveOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setMoveOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isPlayOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setPlayOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isSecondsOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSecondsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun closeMenuOrBack(model: SlidesViewModel, menu: MutableState<Boolean>) {
    // Back closes the menu first when it is open; only a Back with the menu closed calls
    // backToDesk.
    if (isMenuOpen(menu)) setMenuOpen(menu, false) else model.backToDesk()
}

private fun closeMenuOrLeave(model: SlidesViewModel, menu: MutableState<Boolean>) {
    if (isMenuOpen(menu)) setMenuOpen(menu, false) else model.backToDesk()
}

private fun selectSlideAndOpenSheet(
    model: SlidesViewModel,
    index: Int,
    opened: MutableState<Int?>,
    sheetOpen: MutableState<Boolean>,
) {
    // The card menu is cleared before the model selects the slide, and the sheet opens last, after
    // the selection has changed.
    setSlideIndex(opened, null)
    model.selectSlide(index)
    setSheetOpen(sheetOpen, true)
}

private fun refineDuplicate(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    // The refine request is built from the slide passed in, after the selection has moved to its
    // index.
    model.refine(CardMenuAsks.duplicate(slide))
}

private fun moveTargetSelected(
    index: Int,
    opened: MutableState<Int?>,
    beforeIndex: MutableState<Int?>,
) {
    setSlideIndex(opened, null)
    // This stores the chosen card's index only; the destination is passed later to refineMoveTo as
    // target.
    setMoveIndex(beforeIndex, index)
}

private fun refineMakeOptional(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.makeOptional(slide))
}

private fun toggleAside(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    // The new aside value is the negation of the slide's current flag, and unlike the refine
    // actions this does not change the selection.
    model.setAside(index, !slide.aside)
}

private fun refineRemove(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.remove(slide))
}

private fun refineMoveTo(
    model: SlidesViewModel,
    index: Int,
    slide: Slide,
    beforeIndex: MutableState<Int?>,
    target: Int,
) {
    // The move picker is cleared before the model calls, so it is already closed if refine throws.
    setMoveIndex(beforeIndex, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.moveTo(slide, target))
}

private fun restoreSelectedVersion(model: SlidesViewModel, version: DeckVersion, selected: MutableState<DeckVersion?>) {
    // The selected version is cleared before restoring, so the confirmation closes whatever
    // restoreVersion does.
    setSelectedVersion(selected, null)
    model.restoreVersion(version)
}

private fun retimeSlide(model: SlidesViewModel, retimeOpen: MutableState<Boolean>, seconds: Int) {
    setRetimeOpen(retimeOpen, false)
    model.retime(seconds)
}

private fun renameDeck(model: SlidesViewModel, open: MutableState<Boolean>, name: String) {
    setRenameOpen(open, false)
    model.rename(name)
}

private fun confirmDelete(model: SlidesViewModel, open: MutableState<Boolean>) {
    setDeleteOpen(open, false)
    model.deleteOpen()
}

private fun checkSeconds(
    state: SlidesState,
    play: MutableState<Boolean>,
    seconds: MutableState<Boolean>,
) {
    setPlayOpen(play, false)
    // Play always closes, but the seconds dialog opens only when actualSeconds holds at least one
    // entry; when it is empty, both stay closed.
    if (state.actualSeconds.isNotEmpty()) setSecondsOpen(seconds, true)
}

private fun duplicateDeck(model: SlidesViewModel, deck: SlideDeck, open: MutableState<Boolean>) {
    setDuplicateOpen(open, false)
    model.duplicate(deck.id)
}

private fun openNewVersion(
    model: SlidesViewModel,
    duplicate: MutableState<Boolean>,
    label: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
) {
    setDuplicateOpen(duplicate, false)
    // Passing null leaves no slide selected when the sheet opens with the preset version label.
    model.selectSlide(null)
    setVersionLabel(label, "\u092e\u0930\u093e\u0920\u0940 version")
    setSheetOpen(sheetOpen, true)
}
