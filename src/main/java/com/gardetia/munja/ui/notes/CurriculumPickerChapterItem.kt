/*
 * Renders one row of a lazy chapter list: a numbered chip beside the chapter title, and tapping
 * the row calls onPick with that title. The item lambda folds changes to its scope and index into
 * a dirty mask. If both are unchanged and skipping is allowed, it skips the row. Otherwise it
 * builds the row inside a replace group, with trace events when tracing is on. The number shown
 * comes from the title's position in chapters, not from index.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

import kotlin.jvm.internal.Lambda

/**
 * items supplies each row's title by index; chapters is only searched to number it.
 */
public class `CurriculumPickerKt$ChapterStep$lambda$80$lambda$79$lambda$78$$inlined$items$default$4`(
  private val items: List<*>,
  private val chapters: List<String>,
  private val onPick: (String) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
    // Record whether the item scope and the index changed, so the item can be skipped
    var `$dirty` = `$changed`
    // When bits 1–2 leave the scope's state unknown, asks the composer and sets 4 if it changed, 2
    // if not.
    if ((`$changed` and 6 == 0)) {
      `$dirty` = `$changed` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
    }
    // Same check for the index in bits 4–5: sets 32 if changed, 16 if the same.
    if ((`$changed` and 0x30 == 0)) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // 0x93 keeps bits 1, 2, 16 and 128. Example: dirty 146 (scope same, index same, bit 128 from
    // the caller) with a skipping composer reuses the old row. Dirty 4 masks to 0 and recomposes.
    if ((`$dirty` and 0x93 == 146 &&
          `$composer`.skipping)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
          traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Throws if the item at index is not a String or index is out of range.
      val item = items[index] as String
      `$composer`.startReplaceGroup(-361428428)
      // 1-based position of the chapter in the full list
      val n = chapters.indexOf(item) + 1
      // Keyed on onPick and item, so a new click lambda is made only when either changes.
      val onClick = remember(onPick, item) { { onPick(item) } }
      val shape = RoundedCornerShape(16.dp)
      Row(modifier = Modifier.fillMaxWidth().mjTap(onClick = onClick)
          .clayCard(shape = shape, elevation = 7.dp).padding(horizontal =
          14.dp, vertical = 13.dp),
          verticalAlignment = Alignment.CenterVertically) {
          Box(modifier = Modifier.clayChip(fill =
              notesTint, ink = notesInk, shape = RoundedCornerShape(9.dp)).size(30.dp),
              contentAlignment = Alignment.Center) {
              Text(
                  text = n.toString(),
                  fontFamily = inter,
                  fontWeight = FontWeight.Bold,
                  fontSize = 13.sp,
                  color = notesInk,
              )
          }
          Spacer(Modifier.width(13.dp))
          Text(
              text = item,
              fontFamily = poppins,
              fontSize = 14.5.sp,
              fontWeight = FontWeight.SemiBold,
              color = textInk,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis
          )
      }
      // Closes the group opened by startReplaceGroup above; the two calls must stay paired.
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    }
  }

}
