/*
 * Owns one ViewModelStore, created with the owner and never replaced.
 */
package com.gardetia.munja.ui.teacher

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** A ViewModel store scoped to an open session, cleared when the session ends. */
class SessionVmStoreOwner : ViewModelStoreOwner {
    /**
     * SessionVmDisposer clears this store when its effect is disposed.
     */
    override val viewModelStore = ViewModelStore()
}
