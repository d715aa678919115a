package com.gardetia.munja.ui.slides

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Run a share action; a returned message surfaces as a notice, null leaves
 * the notice alone.
 */
internal fun SlidesViewModel.runShare(action: suspend () -> String?) {
    viewModelScope.launch {
        // A null result leaves any earlier notice shown.
        action()?.let { _notice.value = it }
    }
}
