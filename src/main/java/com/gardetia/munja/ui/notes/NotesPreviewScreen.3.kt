package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.ui.notes.render.NotePageRenderer

/**
 * Fixed rail width; items are centred within it after 12dp horizontal padding.
 */
private val RailWidth = 132.dp

/**
 * Vertical rail of page items, one per page. Every item receives the same pageCount, text lengths,
 * current page and renderer.
 */
@Composable
private fun PageRail(
    pages: List<NotePage>,
    pageCount: Int,
    pageTextLengths: List<Int>,
    currentPage: Int,
    renderer: NotePageRenderer,
    onSelect: (Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.width(RailWidth).fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Keys must be unique within the list; two pages with the same index would throw. A stable
        // key keeps each item's remembered state and scroll position tied to its page when pages
        // are inserted or removed.
        items(
            items = pages,
            // Items are keyed by the page's index.
            key = { it.index },
        ) { page ->
            PageRailItem(
                page = page,
                pageCount = pageCount,
                pageTextLengths = pageTextLengths,
                currentPage = currentPage,
                renderer = renderer,
                onSelect = onSelect,
            )
        }
    }
}
