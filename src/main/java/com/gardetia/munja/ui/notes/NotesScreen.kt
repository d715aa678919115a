/*
 * Picks the notes screen to show from the view model's current status. The composable collects the
 * state flow and recomposes on each change. It draws the desk, generating, preview or a message
 * view on a shared canvas background. The Error and Limited states show a message view and route
 * the system back button to the desk.
 */
package com.gardetia.munja.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.ui.theme.canvas

@Composable
fun NotesScreen(vm: NotesViewModel) {
    // collectAsState re-reads the flow value, so each new state recomposes the when below.
    val state by vm.state.collectAsState()
    Box(Modifier.fillMaxSize().background(canvas)) {
        // Binding status here lets the Error and Limited branches read their message without a
        // cast.
        when (val status = state.status) {
            // Desk is matched by equality, while the other statuses are matched by type.
            NotesStatus.Desk -> NotesHomeScreen(state, vm)
            is NotesStatus.Planning, is NotesStatus.Generating -> GeneratingScreen(state, vm)
            is NotesStatus.Preview, is NotesStatus.Refining -> NotesPreviewScreen(state, vm)
            is NotesStatus.Error -> {
                // Back returns to the Desk.
                BackHandler { vm.backToDesk() }
                // Error offers a retry of generation as well as a way back to the desk.
                NotesMessageState(
                    title = "That didn't come through",
                    message = status.message,
                    primaryLabel = "Try again",
                    onPrimary = { vm.retryGeneration() },
                    secondaryLabel = "Back to my notes",
                    onSecondary = { vm.backToDesk() },
                )
            }
            is NotesStatus.Limited -> {
                // Limited has no retry, so both the back button and the only action return to the
                // desk.
                BackHandler { vm.backToDesk() }
                NotesMessageState(
                    title = "Let's pick this up in a bit",
                    message = status.message,
                    primaryLabel = "Back to my notes",
                    onPrimary = { vm.backToDesk() },
                )
            }
        }
    }
}
