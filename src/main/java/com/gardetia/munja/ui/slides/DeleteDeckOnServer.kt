package com.gardetia.munja.ui.slides

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Delete a deck on the server in the background. */
internal fun SlidesViewModel.forgetOnTheServer(deckId: String) {
    // Fire and forget: the launch is tied to the view model scope and ends with it, and nothing
    // here reports the outcome.
    viewModelScope.launch { controller.delete(session, deckId) }
}
