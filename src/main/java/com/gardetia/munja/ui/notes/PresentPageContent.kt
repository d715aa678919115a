/*
 * Centres one note page in the available box and draws a rounded, elevated card beneath the page
 * canvas.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.notes.render.NotePageCanvas
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.clayCard

@Composable
internal fun BoxWithConstraintsScope.PresentPageContent(
    page: NotePage,
    set: NoteSet,
    renderer: NotePageRenderer,
) {
    // Subtracted from both the max height and the max width, leaving a margin around the page.
    val inset = 36.dp
    // Page fits both the available height (via the page aspect) and the available width.
    val pageW = minOf(pageWidthFor(maxHeight - inset), maxWidth - inset)
    // Height is derived from the chosen width, so the box keeps the page aspect whichever
    // dimension limited it.
    Box(Modifier.align(Alignment.Center).size(pageW, coverHeightFor(pageW))) {
        // Declared before the canvas so that it sits underneath it.
        Box(Modifier.matchParentSize().clayCard(RoundedCornerShape(3.dp), elevation = 22.dp))
        NotePageCanvas(page, set.pages.size, Modifier.matchParentSize(), renderer)
    }
}
