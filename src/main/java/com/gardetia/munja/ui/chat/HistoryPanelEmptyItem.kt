/*
 * Empty-state body for the history list: a mascot disc, a bold title and a centred hint, stacked
 * in a column that fills the lazy list's viewport and is centred both ways.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chatInk
import com.gardetia.munja.ui.theme.chatTint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

// Shown in place of the list when there are no conversations.
internal val HistoryPanelEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillParentMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The disc is 104 dp and drawn in the chat tint and ink colours; its arguments are passed
        // by position, so their order must follow MunjaMascotDisc's parameters.
        MunjaMascotDisc(Modifier, 104.dp, chatTint, chatInk, 12.dp)
        // A 16 dp gap separates the disc from the title, which uses the Baloo family at 20 sp
        // bold.
        Spacer(Modifier.height(16.dp))
        Text(
            "No chats yet",
            color = textInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo
        )
        // A smaller 6 dp gap keeps the hint visually tied to the title.
        Spacer(Modifier.height(6.dp))
        // The hint is centre-aligned so it stays centred if it wraps, with a 20 sp line height
        // over 14 sp text.
        Text(
            "Ask Munja anything to start one.",
            color = muted,
            fontSize = 14.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
    }
}
