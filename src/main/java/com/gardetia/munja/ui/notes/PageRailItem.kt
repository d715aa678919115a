/*
 * Draws one entry of a page rail inside a lazy list: a framed mini cover of the page, an optional
 * "Updated" chip over it, and the page number below. The class holds the whole page list, the
 * current page index, the updated page indices and the select callback. The list calls invoke once
 * per position; invoke looks up the page there and compares that page's own index, not the
 * position, with current and updated. Tapping the cover passes the page's index to onSelect.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint

/** One thumbnail entry of the page rail: cover, optional "Updated" chip and page number. */
class PageRailItem(
  private val items: List<NotePage>,
  private val current: Int,
  private val onSelect: (Int) -> Unit,
  private val pageCount: Int,
  private val renderer: NotePageRenderer,
  private val updated: List<Int>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val page: NotePage = items[index]
    // Page index, not list position, decides the highlight: if the list starts at page 4, position
    // 0 is current only when current is 4.
    val isCurrent: Boolean = page.index == current
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment =
        Alignment.CenterHorizontally) {
      // Keyed on onSelect and page, so the lambda is rebuilt only when one of them changes and the
      // tap modifier stays the same across recompositions.
      val onTap: () -> Unit = remember(onSelect, page) {
        {
          onSelect.invoke(page.index)
        }
      }
      // Both branches pad by 3.dp, so the current page's 3.dp border frames the cover without
      // changing its size.
      Box(modifier = Modifier.mjTap(onClick = onTap).then(if (isCurrent) Modifier.border(width = 3.dp,
          color = notesAccent, shape =
          RoundedCornerShape(13.dp)).padding(3.dp) else Modifier.padding(3.dp)), contentAlignment =
          Alignment.TopStart) {
        // The current page is raised higher, 12.dp against 7.dp.
        NoteMiniCover(
          page = page,
          pageCount = pageCount,
          title = page.title,
          width = ThumbWidth,
          renderer = renderer,
          elevation = (if (isCurrent) 12 else 7).dp,
        )
        // Holds page indices, not list positions; as a List, each check scans it in order.
        if (updated.contains(page.index)) {
          Text(text = "Updated", modifier = Modifier.align(alignment =
              Alignment.TopCenter).offset(y = 6.dp).clayChip(tint =
              notesTint, shadeInk =
              notesInk, shape = CircleShape).padding(horizontal =
              8.dp, vertical = 3.dp), color = notesInk, fontSize =
              9.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
      }
      Spacer(modifier = Modifier.height(5.dp))
      // Shows a one-based number, so page.index 0 reads "1".
      Text(text = (page.index + 1).toString(), color = if (isCurrent)
          notesInk else faint, fontSize =
          11.sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium, fontFamily =
          inter)
    }
  }
}
