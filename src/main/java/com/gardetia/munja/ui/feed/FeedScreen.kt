/*
 * Renders the study feed held in FeedViewModel state as a vertical pager with one card per page,
 * each page paired with an action rail for like, save and Ask Munja. Paging feeds back into the
 * view model: each card that becomes the current page is passed to markSeen once while this screen
 * stays composed, and nearing the end of the list calls loadNext unless the feed is exhausted.
 * Leaving composition calls flushNow. With no cards, a placeholder chosen from status and offline
 * replaces the pager. Quiz cards accept one tap, then show which option was correct and reveal the
 * explanation.
 */
package com.gardetia.munja.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.FeedStatus
import com.gardetia.munja.core.feed.QuizAnswer
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.feedAccent
import com.gardetia.munja.ui.theme.feedTint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.success
import com.gardetia.munja.ui.theme.successInk
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

/** Full-screen vertical feed: a vertical pager with a right action rail. */
@Composable
fun FeedScreen(vm: FeedViewModel, onAskMunja: () -> Unit) {
    // Every read below uses this snapshot, and each new state emitted by the view model recomposes
    // the screen.
    val state by vm.state.collectAsState()
    // pageCount is a lambda over the current list, so the pager picks up cards appended by
    // loadNext without being recreated.
    val pagerState = rememberPagerState(pageCount = { state.cards.size })
    // The set survives recomposition but not removal of FeedScreen from composition; after a
    // return, cards start unreported and can reach markSeen again.
    val seenLocally = remember { mutableSetOf<String>() }
    // Leaving the feed posts what is still pending.
    DisposableEffect(vm) { onDispose { vm.flushNow() } }

    // Mark a card seen once it becomes the current page; prefetch just before reaching the end.
    LaunchedEffect(pagerState.currentPage, state.cards.size) {
        // Keying on the list size as well as the page reruns the prefetch check after a load, even
        // when the user has not swiped.
        val page = pagerState.currentPage
        // getOrNull returns null for a page past the end of the list, so nothing is marked in that
        // case.
        state.cards.getOrNull(page)?.let { card ->
            if (seenLocally.add(card.id)) vm.markSeen(card.id)
        }
        // With 10 cards this fires on pages 8 and 9 (10 - 2 = 8), so it can run on both pages. An
        // empty list would pass the page test (0 >= -2), and the isNotEmpty check is what stops
        // loadNext there.
        if (state.cards.isNotEmpty() && page >= state.cards.size - 2 && !state.exhausted) vm.loadNext()
    }

    // The pager state is remembered above this early return, so it keeps its page while the list
    // is empty.
    if (state.cards.isEmpty()) {
        EmptyOrError(state.status, state.offline)
        return
    }

    Column(Modifier.fillMaxSize().background(canvas)) {
        if (state.offline) OfflineBanner()
        // weight(1f) gives the pager whatever height the banner and caught-up row leave.
        // beyondViewportPageCount = 1 also composes one page past the visible one on each side, so
        // the next card and its image are ready before a swipe.
        VerticalPager(state = pagerState, modifier = Modifier.weight(1f), beyondViewportPageCount = 1) { pageIndex ->
            val card = state.cards[pageIndex]
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 20.dp, vertical = 16.dp)) {
                    // Quiz answers are looked up by card id, and a missing entry means unanswered,
                    // which keeps the options tappable.
                    when (card) {
                        is FeedCard.Lesson -> LessonCardView(card)
                        is FeedCard.Quiz ->
                            QuizCardView(
                                card = card,
                                answer = state.answers[card.id],
                                onAnswer = { vm.answer(card, it) },
                            )
                    }
                }
                // Only the exact reaction string "like" counts as liked. onLike always sends
                // "like", so any toggling is up to vm.react.
                ActionRail(
                    liked = state.reactions[card.id] == "like",
                    saved = card.id in state.saved,
                    onLike = { vm.react(card.id, "like") },
                    onSave = { vm.toggleSave(card.id) },
                    onAskMunja = onAskMunja,
                )
            }
        }
        // The banner appears only when no more cards will load and the user is on the last page.
        // It takes height from the pager while shown.
        if (state.exhausted && pagerState.currentPage >= state.cards.size - 1) AllCaughtUp()
    }
}

/**
 * The shared card shell passes a ColumnScope to its content, so callers lay out their children in
 * this padded column spaced 14dp apart.
 */
@Composable
private fun FeedCardSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = MaterialTheme.shapes.large,
        color = surfaceWhite,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

@Composable
private fun Eyebrow(s: String) {
    // The label is upper-cased before display, whatever case the chapter or caller text uses.
    Text(
        s.uppercase(),
        color = feedAccent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = poppins,
        letterSpacing = 0.8.sp,
    )
}

@Composable
internal fun LessonCardView(card: FeedCard.Lesson) {
    // A lesson shows its chapter label, then the image band, the title and one bullet row per key
    // point, in that order.
    FeedCardSurface {
        Eyebrow(card.chapter)
        ImageArea(card.imageUrl)
        Text(card.title, style = MaterialTheme.typography.headlineSmall, color = textInk)
        card.keyPoints.forEach { point ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The 7dp box clipped at a 4dp radius renders as a dot. Its 7dp top padding lines
                // it up with the first line of a point that wraps.
                Box(
                    Modifier
                        .padding(top = 7.dp)
                        .size(7.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(feedAccent),
                )
                Text(point, style = MaterialTheme.typography.bodyLarge, color = textInk)
            }
        }
    }
}

@Composable
private fun ImageArea(imageUrl: String?) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp),
        shape = RoundedCornerShape(16.dp),
        color = feedTint,
    ) {
        // A null URL shows the feed icon on the tinted band. Otherwise the image is cropped to
        // fill the 170dp band and treated as decorative, with no content description.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                MIcon("feed", 40.dp, color = feedAccent)
            }
        }
    }
}

@Composable
internal fun QuizCardView(card: FeedCard.Quiz, answer: QuizAnswer?, onAnswer: (Int) -> Unit) {
    FeedCardSurface {
        Eyebrow("Quick check · ${card.chapter}")
        Text(card.question, style = MaterialTheme.typography.titleLarge, color = textInk)
        card.options.forEachIndexed { index, option ->
            val selected = answer?.chosenIndex == index
            val isCorrect = index == card.correctIndex
            // The correct option is tested before the chosen one, so a right answer shows green
            // rather than alert.
            val container = when {
                answer == null -> MaterialTheme.colorScheme.surfaceVariant
                isCorrect -> success.copy(alpha = 0.18f)
                selected -> alert.copy(alpha = 0.14f)
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
            val textColor = when {
                answer == null -> textInk
                isCorrect -> successInk
                selected -> alert
                else -> muted
            }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(container)
                        .then(if (answer == null) Modifier.mjTap { onAnswer(index) } else Modifier)
                        .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(option, style = MaterialTheme.typography.bodyLarge, color = textColor, modifier = Modifier.weight(1f))
                if (answer != null && isCorrect) MIcon("spark", 18.dp, color = successInk)
            }
        }
        // The explanation stays hidden until an answer exists, so it does not give the answer
        // away.
        if (answer != null) {
            Text(card.explanation, style = MaterialTheme.typography.bodyMedium, color = muted)
        }
    }
}

@Composable
internal fun ActionRail(
    liked: Boolean,
    saved: Boolean,
    onLike: () -> Unit,
    onSave: () -> Unit,
    onAskMunja: () -> Unit,
) {
    // Weighted spacers above and below center the three icons vertically within the full page
    // height.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(start = 10.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        RailIcon("heart", "Like", liked, onLike)
        RailIcon("bookmark", "Save", saved, onSave)
        // Ask Munja passes false, so it never shows the selected background or filled icon.
        RailIcon("spark", "Ask Munja", false, onAskMunja)
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun RailIcon(icon: String, label: String, selected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) feedTint else surfaceWhite)
                    .mjTap(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            MIcon(icon, 24.dp, color = feedAccent, filled = selected)
        }
        Text(label, color = muted, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
    }
}

@Composable
private fun OfflineBanner() {
    // The banner is shown above the pager when state.offline is set, and only while there are
    // cards.
    Surface(modifier = Modifier.fillMaxWidth(), color = feedTint) {
        Text(
            "You're offline — showing saved cards",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = feedAccent,
        )
    }
}

@Composable
private fun AllCaughtUp() {
    // The row sits below the pager rather than over it, so the last card stays fully visible.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(surfaceWhite)
                .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MunjaMascot(size = 28.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            "You're all caught up! Come back later for more.",
            color = textInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = inter,
        )
    }
}

@Composable
private fun EmptyOrError(status: FeedStatus, offline: Boolean) {
    Box(Modifier.fillMaxSize().background(canvas), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            MunjaMascot(size = 72.dp)
            // Loading shows a spinner and Error shows its message. Idle shows text that depends on
            // offline: a prompt to connect, or a loading note.
            when (status) {
                FeedStatus.Loading -> CircularProgressIndicator(color = feedAccent)
                is FeedStatus.Error ->
                    Text(
                        status.message,
                        style = MaterialTheme.typography.bodyLarge,
                        color = muted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                FeedStatus.Idle ->
                    Text(
                        if (offline) "No saved cards yet — connect to load your feed." else "Loading your study feed…",
                        style = MaterialTheme.typography.bodyLarge,
                        color = muted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
            }
        }
    }
}
