/*
 * Renders one page of the feed pager from a shared FeedState snapshot. The card at the page index
 * selects a lesson or quiz view, and the action rail beside it shows that card's like and saved
 * status. Taps are forwarded to FeedViewModel, and the page shows only what it reads from state.
 */
package com.gardetia.munja.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.FeedState

/**
 * Content of one page of the feed's vertical pager: the card fills the left side and the
 * action rail (like, save, ask) sits on the right.
 */
internal class FeedScreenPagerItem(
    private val state: State<FeedState>,
    private val vm: FeedViewModel,
    private val onAskMunja: () -> Unit,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Reading state.value here ties this page to FeedState, so new answers, reactions or saves
        // recompose it.
        val feedState = state.value
        // page must be a valid index into cards.
        val card = feedState.cards[page]
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (card) {
                    is FeedCard.Lesson -> LessonCardView(card = card)
                    is FeedCard.Quiz -> QuizCardView(
                        card = card,
                        answer = feedState.answers[card.id],
                        onAnswer = remember(vm, card) { { index: Int -> vm.answer(card, index) } },
                    )
                }
            }
            // liked is true only when the stored reaction is exactly "like", so a missing reaction
            // shows as unliked. Callbacks are remembered per vm and card, so a new lambda is built
            // only when either one changes.
            ActionRail(
                liked = feedState.reactions[card.id] == "like",
                saved = card.id in feedState.saved,
                onLike = remember(vm, card) { { vm.react(card.id, "like") } },
                onSave = remember(vm, card) { { vm.toggleSave(card.id) } },
                onAskMunja = onAskMunja,
            )
        }
    }
}
