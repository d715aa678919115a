/*
 * Lays out the slides home screen: a title row with a language switch, then a create card and a
 * deck library. Screens narrower than 1000dp stack the two vertically, and wider ones place them
 * side by side. Every piece of UI state arrives hoisted as a value plus a setter. This composable
 * only forwards those setters as lambdas, so the caller owns all the state and recomposes when it
 * changes.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.notes.PhotoIntake
import com.gardetia.munja.ui.notes.PhotoShot
import com.gardetia.munja.ui.notes.PickerStep
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay

/**
 * The BoxWithConstraintsScope receiver supplies the maxWidth used to choose between the compact
 * and wide layouts.
 */
@Composable
internal fun BoxWithConstraintsScope.SlidesHomeBody(
    state: SlidesState,
    model: SlidesViewModel,
    intake: PhotoIntake,
    renderer: NotePageRenderer,
    canvas: SlideCanvas,
    shots: List<PhotoShot>,
    noteCovers: Map<String, NotePage>,
    pulseKey: MutableState<Int>,
    setPickerStep: (PickerStep) -> Unit,
    setCustomOpen: (Boolean) -> Unit,
    setTrayOpen: (Boolean) -> Unit,
    covers: Map<String, SlideDeck>,
    searching: Boolean,
    setSearching: (Boolean) -> Unit,
    query: String,
    setQuery: (String) -> Unit,
    seeAll: Boolean,
    setSeeAll: (Boolean) -> Unit,
    filter: Int?,
    setFilter: (Int?) -> Unit,
    setMenuFor: (DeckSummary?) -> Unit,
) {
    // For example, a 900dp width is compact, giving a 22dp gutter and a stacked layout; a 1200dp
    // width gives a 30dp gutter and two columns.
    val compact = maxWidth < 1000.dp
    val gutter = if (compact) 22.dp else 30.dp
    // imePadding sits outside verticalScroll, so the scrollable area shrinks while the keyboard is
    // shown. The gutter padding sits inside the scroll and moves with the content.
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = gutter, vertical = 22.dp),
    ) {
        // Top bar — title + language switch.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only SlideLanguage.Marathi gets the Marathi title; every other language falls back
            // to English.
            Text(
                text = if (state.language == SlideLanguage.Marathi) "स्लाइड्स" else "Slides",
                modifier = Modifier.weight(1f),
                color = brandDisplay,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
            // The change goes to the view model, and the new state.language then updates this
            // title on recomposition.
            LanguageSwitch(
                language = state.language,
                onLanguageChanged = { model.onLanguageChanged(it) },
            )
        }
        Spacer(Modifier.height(18.dp))
        if (compact) {
            // pulseKey.value is read here, so the increment lambda causes a recomposition that
            // passes CreateCard the new count. This call differs from the wide branch only in the
            // boolean literal.
            CreateCard(state, model, shots, intake, true, noteCovers, renderer, pulseKey.value, { pulseKey.value = pulseKey.value + 1 }, { setPickerStep(it) }, { setCustomOpen(true) }, { setTrayOpen(true) })
            Spacer(Modifier.height(24.dp))
            // Turning search off also clears the query, so reopening search starts empty. The
            // final lambda opens the picker at the Class step.
            Library(state, model, covers, canvas, searching, query, seeAll, filter, { s -> setSearching(s); if (!s) setQuery("") }, { setQuery(it) }, { setFilter(it) }, { setSeeAll(true) }, { setMenuFor(it) }, { setPickerStep(PickerStep.Class) })
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    CreateCard(state, model, shots, intake, false, noteCovers, renderer, pulseKey.value, { pulseKey.value = pulseKey.value + 1 }, { setPickerStep(it) }, { setCustomOpen(true) }, { setTrayOpen(true) })
                }
                // The library keeps a fixed 400dp width, and the create card takes the remaining
                // width through weight.
                Box(Modifier.width(400.dp)) {
                    Library(state, model, covers, canvas, searching, query, seeAll, filter, { s -> setSearching(s); if (!s) setQuery("") }, { setQuery(it) }, { setFilter(it) }, { setSeeAll(true) }, { setMenuFor(it) }, { setPickerStep(PickerStep.Class) })
                }
            }
        }
        // This spacer adds space below the content so the last items do not sit flush against the
        // scroll end.
        Spacer(Modifier.height(18.dp))
    }
}
