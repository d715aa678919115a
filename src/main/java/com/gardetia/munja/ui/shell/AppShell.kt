/*
 * Builds the student's main screen, a fixed-width rail on the left and a weighted content box that
 * shows Chat, Practice or Hub by the saved section, with the profile page drawn over the content
 * while open. State flows down to the rail as plain values and comes back through its two
 * callbacks, which set the section or toggle the profile flag. View models live in a store owner
 * tied to the student id, so a new student gets fresh Chat and Practice models. The back handler
 * exists only while the profile page is open.
 */
package com.gardetia.munja.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.avatarInitial
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.chat.ChatScreen
import com.gardetia.munja.ui.chat.ChatViewModel
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.hub.HubScreen
import com.gardetia.munja.ui.practice.PracticeScreen
import com.gardetia.munja.ui.practice.PracticeViewModel
import com.gardetia.munja.ui.profile.ProfileScreen
import com.gardetia.munja.ui.teacher.SessionVmDisposer
import com.gardetia.munja.ui.teacher.SessionVmStoreOwner
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brand
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayAvatar
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted

/**
 * Top-level student shell: the left nav rail plus a full-height content area on the theme canvas.
 * Holds the selected section and a profile-page overlay (the rail shows no selection while the
 * page is open). Chat and Practice get their view models from a per-student store.
 */
@Composable
fun AppShell(session: Session, container: AppContainer, onExpired: () -> Unit) {
    // rememberSaveable keeps both values across configuration changes, so the section type must
    // stay storable in a Bundle, which an enum is.
    var section by rememberSaveable { mutableStateOf(Section.Chat) }
    var profileOpen by rememberSaveable { mutableStateOf(false) }

    val studentId = session.studentId
    // A fresh store owner per student; the old one's view models are cleared when it is disposed.
    val owner = remember(studentId) { SessionVmStoreOwner() }
    // Keyed on the owner: when studentId changes, the old effect disposes and clears the old store
    // before the new owner is used; leaving composition clears it too.
    DisposableEffect(owner) { SessionVmDisposer(owner) }

    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
        // The factory runs only when no model is stored under this key, so later changes to
        // session or onExpired do not reach an existing model.
        val chatVm = viewModel<ChatViewModel>(key = studentId) {
            ChatViewModel(container.chatController, container.chatCache, session, onExpired = onExpired)
        }
        Row(modifier = Modifier.fillMaxSize().background(canvas), verticalAlignment = Alignment.Top) {
            // Picking a section also closes the profile page, while the avatar toggles it.
            NavRail(
                section = section,
                profileOpen = profileOpen,
                initial = avatarInitial(session.displayName),
                onSectionSelected = { picked ->
                    section = picked
                    profileOpen = false
                },
                onAvatarClick = { profileOpen = !profileOpen },
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the selected screen is composed, but the view models stay in the owner's
                // store, so switching away and back keeps their state.
                when (section) {
                    Section.Chat -> ChatScreen(chatVm)
                    Section.Practice -> {
                        // Practice view model keyed separately from Chat's.
                        val practiceVm = viewModel<PracticeViewModel>(key = "practice-${session.studentId}") {
                            PracticeViewModel(container.practiceController, container.practiceStore, session, onExpired = onExpired)
                        }
                        PracticeScreen(practiceVm)
                    }
                    // Hub gets no view model here and receives the session, container and expiry
                    // callback directly; the feed's Ask Munja selects Chat, as the rail does.
                    Section.Hub -> HubScreen(session, container, onExpired) { section = Section.Chat }
                }
                // Drawn after the section screen in the same Box, so it sits on top while the
                // screen below stays composed.
                if (profileOpen) {
                    ProfileScreen(
                        session = session,
                        onBack = { profileOpen = false },
                        onLogout = onExpired,
                    )
                }
            }
        }
    }
    // While the profile page is open, system back closes it.
    if (profileOpen) {
        // When profileOpen is false no handler is registered, so back goes to whatever handles it
        // outside the shell.
        BackHandler { profileOpen = false }
    }
}

/** Left navigation rail, running the shell's full height. */
@Composable
private fun NavRail(
    section: Section,
    profileOpen: Boolean,
    initial: String,
    onSectionSelected: (Section) -> Unit,
    onAvatarClick: () -> Unit,
) {
    // zIndex(1f) draws the rail above the content box beside it in the Row. Padding comes after
    // clayBar, so the bar's shape spans the full height and only the children are inset.
    val railMod = Modifier
        .zIndex(1f)
        .width(104.dp)
        .fillMaxHeight()
        .clayBar(shape = RoundedCornerShape(topEnd = 32.dp, bottomEnd = 32.dp))
        .padding(top = 22.dp, bottom = 20.dp)
    Column(modifier = railMod, horizontalAlignment = Alignment.CenterHorizontally) {
        MunjaMascot(size = 50.dp)
        Spacer(Modifier.height(22.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An item is marked selected only if it matches the section and the profile page is
            // closed, so at most one item is highlighted and none while the profile is open.
            Section.entries.forEach { s ->
                NavItem(
                    section = s,
                    selected = s == section && !profileOpen,
                    onClick = { onSectionSelected(s) },
                )
            }
        }
        // Takes up the free height, pushing the avatar and gear to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        // The brand border appears only while the profile page is open and marks the avatar as
        // active.
        Box(
            modifier = Modifier
                .mjTap(onClick = onAvatarClick)
                .clayAvatar(shape = CircleShape)
                .then(if (profileOpen) Modifier.border(2.dp, brand, CircleShape) else Modifier)
                .size(46.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the letter from avatarInitial on the display name.
            Text(
                text = initial,
                color = Color.White,
                fontFamily = baloo,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Opens the same profile page the avatar does.
        Box(
            modifier = Modifier
                .mjTap(onClick = onAvatarClick)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon(kind = "gear", size = 24.dp, color = muted)
        }
    }
}

/** One nav item: icon + label; selected gets a colored chip. */
@Composable
private fun NavItem(section: Section, selected: Boolean, onClick: () -> Unit) {
    // Tap and chip come before width and padding, so the chip fills the full 76dp width including
    // the vertical padding. Unselected items get no background.
    val itemMod = Modifier
        .mjTap(onClick = onClick)
        .then(
            if (selected) Modifier.clayChip(section.tint, section.accent, shape = RoundedCornerShape(20.dp))
            else Modifier,
        )
        .width(76.dp)
        .padding(vertical = 11.dp)
    Column(
        modifier = itemMod,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MIcon(
            kind = section.icon,
            size = 25.dp,
            color = if (selected) section.accent else muted,
        )
        // Up to two lines lets longer labels wrap inside the 76dp item width.
        Text(
            text = section.label,
            color = if (selected) section.accent else muted,
            fontFamily = inter,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
