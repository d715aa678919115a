package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageCanvas
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter

private val StagePad = 20.dp
private val PageGap = 18.dp

// Lays out the current page, or the spread that holds it, with page numbers underneath;
// single-page mode also gets arrows that step to the neighbouring pages.
@Composable
private fun Stage(
    pages: List<NotePage>,
    currentPage: Int,
    isSpread: Boolean,
    renderer: NotePageRenderer?,
    modifier: Modifier,
    onPageClick: (Int) -> Unit,
    onOpenZoom: () -> Unit,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val sheets = if (isSpread) 2 else 1
        // Kept at least 1dp so a tiny stage never produces a zero or negative page size.
        val availH = (maxHeight - StagePad * 2).coerceAtLeast(1.dp)
        // Each sheet gets an equal share of the width left after padding and the single gap, e.g.
        // 400dp wide in spread mode gives (400 - 40 - 18) / 2 = 171dp.
        val availW = (maxWidth - StagePad * 2 - PageGap * (sheets - 1)) / sheets
        // Scale uniformly from height, capped by width.
        val pageW = minOf(pageWidthFor(availH), availW).coerceAtLeast(1.dp)
        val sheetH = coverHeightFor(pageW)

        // A currentPage that matches no page falls back to the first page instead of -1; an empty
        // list then shows nothing, since getOrNull yields null.
        val startIdx = pages.indexOfFirst { it.index == currentPage }.coerceAtLeast(0)
        // Spreads pair positions 0-1, 2-3 and so on: position 5 starts its spread at 4. If there
        // is an odd page count, the last spread has one sheet.
        val pageStart = if (isSpread) (startIdx / 2) * 2 else startIdx
        val shown = if (isSpread) {
            listOfNotNull(pages.getOrNull(pageStart), pages.getOrNull(pageStart + 1))
        } else {
            listOfNotNull(pages.getOrNull(startIdx))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(PageGap), verticalAlignment = Alignment.CenterVertically) {
            shown.forEach { page ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.mjTap {
                            // The page is selected before zoom opens, so the zoom shows the tapped
                            // page.
                            onPageClick(page.index)
                            onOpenZoom()
                        }.size(pageW, sheetH),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(Modifier.matchParentSize().clayCard(RoundedCornerShape(3.dp), elevation = 18.dp))
                        NotePageCanvas(page, pages.size, Modifier.matchParentSize(), renderer)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${page.index + 1}", color = faint, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                        fontFamily = inter,
                    )
                }
            }
        }

        if (!isSpread && pages.size > 1) {
            // The arrow lambdas run only when enabled, so startIdx - 1 and startIdx + 1 stay
            // within pages; startIdx is a list position, not a page number, so gaps in page.index
            // are stepped over correctly.
            StageArrow(this, "chevL", Alignment.CenterStart, enabled = startIdx > 0) { onPageClick(pages[startIdx - 1].index) }
            StageArrow(this, "chevR", Alignment.CenterEnd, enabled = startIdx < pages.size - 1) { onPageClick(pages[startIdx + 1].index) }
        }
    }
}
