/*
 * Shows the HUB section in one of two modes, chosen by a saved string. "hub" draws the tool tiles
 * and the list of saved mind maps, and any other value draws a back bar above the matching tool
 * screen. Tiles and saved-map rows only change that string; a saved-map row first hands its id to
 * the mind map view model. That view model is obtained on every pass because the hub list reads
 * its library, while the feed view model is obtained only when the feed view is composed. Both are
 * keyed by the student's id, so each student gets a separate instance.
 */
package com.gardetia.munja.ui.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.feed.FeedScreen
import com.gardetia.munja.ui.feed.FeedViewModel
import com.gardetia.munja.ui.mindmap.MindmapScreen
import com.gardetia.munja.ui.mindmap.MindmapViewModel
import com.gardetia.munja.ui.reels.ReelsScreen
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.feedAccent
import com.gardetia.munja.ui.theme.feedInk
import com.gardetia.munja.ui.theme.feedTint
import com.gardetia.munja.ui.theme.hubInk
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.mindAccent
import com.gardetia.munja.ui.theme.mindInk
import com.gardetia.munja.ui.theme.mindTint
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.reelsAccent
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.textInk
import java.text.DateFormat
import java.util.Date

/**
 * Each creator carries a view key, and a tap on its tile writes that key into view. The when below
 * opens the mind map screen for any key other than "feed" and "reels".
 */
private val creators = listOf(
    Creator("Feed", "Bite-size lessons and quick checks", feedAccent, feedInk, feedTint, "feed", "feed"),
    Creator("Reels", "Short clips on today's topics", reelsAccent, reelsAccent, reelsTint, "reels", "reels"),
    Creator("Mind maps", "Turn a topic into a map", mindAccent, mindInk, mindTint, "mind", "mindmap"),
)

/**
 * The HUB section: a tile per tool and the student's saved mind maps. A tool or a saved map opens
 * inside the hub; back returns to it. View models live in the shell's per-student store.
 */
@Composable
fun HubScreen(session: Session, container: AppContainer, onExpired: () -> Unit, onAskMunja: () -> Unit) {
    // rememberSaveable keeps the open tool across configuration changes, and "hub" means the
    // overview.
    var view by rememberSaveable { mutableStateOf("hub") }
    // The factory runs only when the store has no view model under this key, so later passes reuse
    // the existing one.
    val mindmapVm = viewModel<MindmapViewModel>(key = "mindmap-${session.studentId}") {
        MindmapViewModel(container.mindmapController, container.mindmapCache, session, onExpired = onExpired)
    }
    // The library is collected as state so the saved-map rows recompose when it changes.
    val library by mindmapVm.library.collectAsState()
    if (view != "hub") {
        // This handler is registered only while a tool is open, so back returns to the overview.
        // On the overview it is absent, and back falls through to outer handlers.
        BackHandler { view = "hub" }
        Column(Modifier.fillMaxSize().background(canvas)) {
            // The outer padding sits outside the tap area, while the inner padding enlarges the
            // tap area around the icon and label.
            Row(
                Modifier.padding(start = 16.dp, top = 10.dp).clip(CircleShape).mjTap { view = "hub" }.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MIcon("chevL", 20.dp, hubInk)
                Text("Back to Hub", color = hubInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            }
            // weight(1f) gives the tool screen all the height below the back bar.
            Box(Modifier.weight(1f)) {
                when (view) {
                    "feed" -> {
                        // This view model is created lazily, so a student who never opens Feed
                        // never builds one.
                        val feedVm = viewModel<FeedViewModel>(key = "feed-${session.studentId}") {
                            FeedViewModel(container.feedController, container.feedCache, session, onExpired = onExpired)
                        }
                        FeedScreen(feedVm, onAskMunja = onAskMunja)
                    }
                    "reels" -> ReelsScreen()
                    else -> MindmapScreen(mindmapVm)
                }
            }
        }
        // Returning early keeps the overview from composing beneath the tool.
        return
    }
    // Each saved map becomes a row with an empty subject, which LibRow drops, so only the date
    // shows. The date uses a medium date and a short time in the default locale and time zone.
    val items = library.map {
        LibItem("Mind map", mindAccent, mindInk, mindTint, it.topic, "", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it.savedAtMillis)), it.id)
    }
    Column(
        Modifier.fillMaxSize().background(canvas).verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("HUB", color = textInk, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each tile gets equal weight, so the three tiles share the row's width evenly.
            creators.forEach { c -> CreatorTile(c, Modifier.weight(1f)) { view = c.view } }
        }
        Text("Your mind maps", color = textInk, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        if (items.isEmpty()) Text("Maps you make are saved here.", color = muted, fontSize = 14.sp, fontFamily = inter)
        items.forEach { item ->
            LibRow(item) {
                // openSaved runs before the view changes, so the view model has the id by the time
                // MindmapScreen is composed.
                mindmapVm.openSaved(item.id)
                view = "mindmap"
            }
        }
    }
}

@Composable
private fun CreatorTile(c: Creator, modifier: Modifier, onClick: () -> Unit) {
    // The card's shadow is tinted with the tool's accent. mjTap comes before the padding, so the
    // padded area is tappable too.
    Column(
        modifier.clayCard(RoundedCornerShape(24.dp), shadowTint = c.accent).mjTap(onClick = onClick).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(c.tint), contentAlignment = Alignment.Center) {
            MIcon(c.icon, 26.dp, c.accent)
        }
        Text(c.name, color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Text(c.desc, color = muted, fontSize = 13.sp, fontFamily = inter)
    }
}

@Composable
private fun LibRow(item: LibItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clayCard(RoundedCornerShape(20.dp), elevation = 8.dp).mjTap(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(item.type, color = item.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
            modifier = Modifier.clip(CircleShape).background(item.tint).padding(horizontal = 10.dp, vertical = 4.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = textInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            // Empty parts are filtered out before joining, so a row with no subject shows just the
            // date without a stray separator.
            Text(listOf(item.subject, item.date).filter { it.isNotEmpty() }.joinToString(" · "), color = muted, fontSize = 12.sp, fontFamily = inter)
        }
        MIcon("chevR", 20.dp, item.accent)
    }
}
