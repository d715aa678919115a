/*
 * Draws a pill-shaped toggle that chooses whether refinement applies to one page or to the whole
 * set. ScopeToggle builds both segments and reports the choice through onSelect, and ScopeSegment
 * draws each label. The caller owns the scope, so the highlight moves only when the updated value
 * is passed back.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.surfaceWhite

// Two-segment toggle between refining the current page and the whole set.
@Composable
private fun ScopeToggle(scope: RefineScope, currentPage: Int, onSelect: (RefineScope) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .clayPressed(inputFill, CircleShape)
            .padding(4.dp),
    ) {
        // currentPage is zero-based. Index 0 shows "Page 1" but emits RefineScope.Page(0).
        // Selection checks only the type, so a Page scope for any index highlights this segment.
        ScopeSegment(
            label = "Page ${currentPage + 1}",
            selected = scope is RefineScope.Page,
            onClick = { onSelect(RefineScope.Page(currentPage)) },
        )
        ScopeSegment(
            label = "Whole set",
            selected = scope is RefineScope.WholeSet,
            onClick = { onSelect(RefineScope.WholeSet) },
        )
    }
}

@Composable
private fun ScopeSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // mjTap comes before the padding, so the tappable area includes the 12×9 dp inset around the
    // label.
    Text(
        text = label,
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.5.sp,
        color = if (selected) notesInk else muted,
        maxLines = 1,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (selected) {
                    // Only the selected segment gets a raised chip; the other gets the no-op
                    // Modifier and stays flat on the pressed track.
                    Modifier.clayChip(
                        surfaceWhite,
                        notesAccent,
                        CircleShape,
                    )
                } else Modifier
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}
