/*
 * Lays out the notes home screen inside a BoxWithConstraints, choosing a single scrolling column
 * or two side-by-side panes based on the available width. The class holds state holders passed in
 * by the caller and hands their current values down to CreateCard and Library. It turns each
 * callback from those composables into a write to one of those shared MutableState objects.
 * Because the values are read during composition, a change to any of them recomposes this content.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay

/**
 * Keeps no state of its own, so writes made by the callbacks here are seen by any other code
 * reading the same holders.
 */
internal class NotesHomeScreenBoxContent(
  private val state: NotesState,
  private val model: NotesViewModel,
  private val intake: PhotoIntake,
  private val renderer: NotePageRenderer,
  private val shots: State<List<PhotoShot>>,
  private val pulseKey: MutableState<Int>,
  private val confirmTopic: MutableState<Boolean>,
  private val pickerStep: MutableState<PickerStep?>,
  private val reviewOpen: MutableState<Boolean>,
  private val covers: State<Map<String, NotePage>>,
  private val searching: MutableState<Boolean>,
  private val query: MutableState<String>,
  private val seeAll: MutableState<Boolean>,
  private val menuFor: MutableState<SavedNoteSet?>,
) {
  /**
   * Declared as the invoke operator so an instance can be called like a composable function; it
   * needs the scope only to read maxWidth.
   */
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    // Single column below 1000dp, two side-by-side panes otherwise
    val narrow: Boolean = scope.maxWidth < 1000.dp
    // imePadding comes before verticalScroll so the scroll viewport shrinks above the keyboard,
    // and padding comes after it so the insets scroll along with the content; for example, 800dp
    // gives narrow and 22dp side padding, while exactly 1000dp is not narrow.
    Column(
      modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(
          horizontal = if (narrow) 22.dp else 30.dp,
          vertical = 22.dp,
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Notes",
        color = brandDisplay,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = baloo,
      )
      Spacer(modifier = Modifier.height(18.dp))
      if (narrow) {
        // onDisabledGenerate increments pulseKey, say from 3 to 4, so every tap produces a new
        // pulse value, where a boolean flag would not change on repeated taps.
        CreateCard(
          state = state,
          model = model,
          shots = shots.value,
          intake = intake,
          compact = true,
          pulse = pulseKey.value,
          confirmTopic = confirmTopic.value,
          onConfirm = { confirmTopic.value = it },
          onDisabledGenerate = { pulseKey.value = pulseKey.value + 1 },
          onOpenPicker = { pickerStep.value = it },
          onReviewPhotos = { reviewOpen.value = true },
        )
        Spacer(modifier = Modifier.height(24.dp))
        // onAddAnother opens the picker at PickerStep.Class, and onSeeAll only ever sets seeAll to
        // true.
        Library(
          state = state,
          model = model,
          covers = covers.value,
          renderer = renderer,
          searching = searching.value,
          query = query.value,
          seeAll = seeAll.value,
          onToggleSearch = {
            searching.value = it
            if (!it) {
              // The query is cleared when search closes, so reopening search starts empty instead
              // of showing stale text.
              query.value = ""
            }
          },
          onQueryChange = { query.value = it },
          onSeeAll = { seeAll.value = true },
          onMenu = { menuFor.value = it },
          onAddAnother = { pickerStep.value = PickerStep.Class },
        )
      } else {
        // At 1200dp, the 60dp of side padding, the 24dp gap and the fixed 400dp library pane leave
        // the weighted create pane 716dp.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
          Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // This uses the same callbacks as the narrow branch, differing only in compact; an
            // edit to either branch has to be repeated in the other.
            CreateCard(
              state = state,
              model = model,
              shots = shots.value,
              intake = intake,
              compact = false,
              pulse = pulseKey.value,
              confirmTopic = confirmTopic.value,
              onConfirm = { confirmTopic.value = it },
              onDisabledGenerate = { pulseKey.value = pulseKey.value + 1 },
              onOpenPicker = { pickerStep.value = it },
              onReviewPhotos = { reviewOpen.value = true },
            )
          }
          Box(modifier = Modifier.width(400.dp), contentAlignment = Alignment.TopStart) {
            Library(
              state = state,
              model = model,
              covers = covers.value,
              renderer = renderer,
              searching = searching.value,
              query = query.value,
              seeAll = seeAll.value,
              onToggleSearch = {
                searching.value = it
                if (!it) {
                  // This mirrors the narrow branch: closing search also clears the query.
                  query.value = ""
                }
              },
              onQueryChange = { query.value = it },
              onSeeAll = { seeAll.value = true },
              onMenu = { menuFor.value = it },
              onAddAnother = { pickerStep.value = PickerStep.Class },
            )
          }
        }
      }
      // Leaves trailing space after the last pane at the end of the scroll.
      Spacer(modifier = Modifier.height(18.dp))
    }
  }
}
