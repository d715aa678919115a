/*
 * Picks the slides screen to show from the view model's current status and draws it on a full-size
 * box with the canvas background. The home, generating and board screens receive the state and
 * view model, and only the board also receives the stage adapters. The error and limited states
 * show a message screen and route the hardware back button to the desk.
 */
package com.gardetia.munja.ui.slides

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.ui.theme.canvas

/**
 * The `slides` section root. Renders home / planning / generating /
 * error / limited / board.
 */
@Composable
fun SlidesSection(
    vm: SlidesViewModel,
    stages: SlidesStages = SlidesStages.None,
) {
    // collectAsState recomposes the section each time the view model's state flow emits.
    val s by vm.state.collectAsState()
    Box(Modifier.fillMaxSize().background(canvas), contentAlignment = Alignment.TopStart) {
        // Binding st lets the Error and Limited branches read their message through a smart cast.
        when (val st = s.status) {
            SlidesStatus.Desk -> SlidesHomeScreen(s, vm)
            // Planning and Generating share one screen.
            SlidesStatus.Planning, is SlidesStatus.Generating -> SlidesGeneratingScreen(s, vm)
            is SlidesStatus.Board, is SlidesStatus.Refining -> BoardScreen(s, vm, stages)
            is SlidesStatus.Error -> {
                // A hardware back returns to Desk instead of leaving the section.
                BackHandler { vm.backToDesk() }
                // Error offers a retry of the generation as well as a way back.
                SlidesMessageState(
                    title = "That didn't come through",
                    message = st.message,
                    primaryLabel = "Try again",
                    onPrimary = { vm.retryGeneration() },
                    secondaryLabel = "Back to my decks",
                    onSecondary = { vm.backToDesk() },
                )
            }
            is SlidesStatus.Limited -> {
                // A hardware back returns to Desk instead of leaving the section.
                BackHandler { vm.backToDesk() }
                // Limited offers only the way back, with no retry.
                SlidesMessageState(
                    title = "Let's pick this up in a bit",
                    message = st.message,
                    primaryLabel = "Back to my decks",
                    onPrimary = { vm.backToDesk() },
                )
            }
        }
    }
}

@Composable
fun SlidesScreen(
    vm: SlidesViewModel,
    stages: SlidesStages = SlidesStages.None,
) {
    // Passes both arguments through unchanged.
    SlidesSection(vm, stages)
}
