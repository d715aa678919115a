/*
 * Gives each owner instance its own private ViewModelStore.
 */
package com.gardetia.munja.ui.shell

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** A store owner holding its own [ViewModelStore]. */
private class SessionVmStoreOwner : ViewModelStoreOwner {
    /**
     * Created at construction, so separate owners never share a store.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
