/*
 * Ties clearing a SessionVmStoreOwner's store to the end of a Compose DisposableEffect.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect result that clears the session-scoped ViewModel store on dispose. */
class SessionVmDisposer(private val sessionVms: SessionVmStoreOwner) : DisposableEffectResult {
    /**
     * Clearing empties the store, so later lookups through the owner create fresh ViewModels.
     */
    override fun dispose() = sessionVms.viewModelStore.clear()
}
