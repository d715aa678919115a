package com.gardetia.munja.core.notes

/** What a refine revises: one page or the whole set. */
sealed interface RefineScope {
    data class Page(val index: Int) : RefineScope
    data object WholeSet : RefineScope

    /** The wire form of the scope. */
    val wire: String get() = when (this) {
        is Page -> "page"
        WholeSet -> "set"
    }
}
