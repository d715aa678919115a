package com.gardetia.munja.ui.slides

/** One actionable row in the share sheet. */
data class ShareRowSpec(
    val action: ShareAction,
    val icon: String,
    val title: String,
    val subtitle: String,
    val enabled: Boolean = true,
    val ticked: Boolean = false,
)
