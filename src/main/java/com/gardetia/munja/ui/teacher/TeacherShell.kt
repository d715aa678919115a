/*
 * Lays out the signed-in teacher screen as one row: a fixed-width rail on the left and a content
 * box filling the rest. The rail only reports taps, and the shell decides what they do. A locked
 * section raises a toast with a higher id, while any other section switches the content and closes
 * the profile panel. The content box builds each section's view model from a store owned per
 * student id. The profile panel and the toast are stacked over the content in that order. The
 * toast animates in and out on its own, then clears the shell's toast state through its callback.
 */
package com.gardetia.munja.ui.teacher

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.avatarInitial
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.NotesScreen
import com.gardetia.munja.ui.notes.NotesViewModel
import com.gardetia.munja.ui.slides.SlidesSection
import com.gardetia.munja.ui.slides.SlidesStages
import com.gardetia.munja.ui.slides.SlidesViewModel
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brand
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayAvatar
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

/**
 * The signed-in teacher experience: a narrow left rail of sections with the profile avatar at its
 * foot, plus the active section's content.
 *
 * The profile panel draws over the content area. Locked sections appear in the rail but only show a
 * coming-soon toast. The per-section VM is keyed by student id so account isolation holds.
 */
@Composable
fun TeacherShell(session: Session, container: AppContainer, onExpired: () -> Unit) {
    // Saved with rememberSaveable, so the chosen section survives configuration changes. As an
    // enum value it fits in the saved-state Bundle without a custom Saver.
    var section by rememberSaveable { mutableStateOf(TeacherSection.Notes) }
    var profileOpen by rememberSaveable { mutableStateOf(false) }
    // Only remembered, not saved, so a toast that is showing is dropped on recreation rather than
    // shown again.
    var toast by remember { mutableStateOf<LockedToast?>(null) }
    // View-model owner scoped to the signed-in student: a new student id builds a fresh owner, so a new
    // student never inherits another's cached notes/slides. Its store is cleared when it leaves composition.
    val owner = remember(session.studentId) { SessionVmStoreOwner() }
    // The effect is keyed on the owner. When the student id changes, the old owner's onDispose
    // runs and clears its store, which releases that student's view models.
    DisposableEffect(owner) { SessionVmDisposer(owner) }
    // The rail and the content area sit in one row.
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
    Row(
        modifier = Modifier.fillMaxSize().background(canvas),
        verticalAlignment = Alignment.Top,
    ) {
        // A locked tap leaves the section unchanged and replaces the toast with id one higher than
        // the current one, or 1 when none is showing. For example, a showing toast with id 3
        // becomes id 4, which restarts the toast's animation.
        TeacherRail(
            section = section,
            profileOpen = profileOpen,
            initial = avatarInitial(session.displayName),
            onSelect = {
                if (it.locked) toast = LockedToast((toast?.id ?: 0) + 1, "${it.label} is coming soon. Notes and Slides are ready today.")
                else { section = it; profileOpen = false }
            },
            onAvatarTap = { profileOpen = !profileOpen },
        )

        // weight(1f) gives the content every pixel of width left after the 88dp rail.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            when (section) {
                // Pick the section's screen.
                TeacherSection.Notes -> {
                    // The key carries the student id, so the factory lambda runs only when this
                    // owner's store has no notes view model under that key yet. Later
                    // recompositions reuse the same instance.
                    val vm: NotesViewModel = viewModel(key = "notes-${session.studentId}") {
                        NotesViewModel(container.notesController, container.notesCache, session, onExpired = onExpired)
                    }
                    NotesScreen(vm = vm)
                }
                TeacherSection.Slides -> {
                    // The slides view model also receives the notes controller and cache,
                    // alongside its own slides dependencies.
                    val vm: SlidesViewModel = viewModel(key = "slides-${session.studentId}") {
                        SlidesViewModel(
                            container.slidesController,
                            container.slidesCache,
                            session,
                            container.notesController,
                            container.notesCache,
                            onExpired = onExpired,
                        )
                    }
                    // Both stages are built from the same session and view model that
                    // SlidesSection receives.
                    SlidesSection(vm, SlidesStages(presentStage(session, vm), rehearseStage(session, vm)))
                }
                // Questions draws nothing, so if it is ever the section, only the overlays below
                // can appear.
                TeacherSection.Questions -> {}
            }

            // The profile panel draws over the content.
            if (profileOpen) TeacherProfileScreen(session = session, onBack = { profileOpen = false }, onLogout = onExpired)

            // Drawn last in the Box, so the toast sits above both the section content and the
            // profile panel. Its onDone callback clears the state, which removes it.
            toast?.let { ComingSoonToast(it) { toast = null } }
        }
    }
    }
    // System Back closes the profile panel.
    if (profileOpen) BackHandler { profileOpen = false }
}

// ── Left rail ────────────────────────────────────────────────────────────────

@Composable
private fun TeacherRail(
    section: TeacherSection,
    profileOpen: Boolean,
    initial: String,
    onSelect: (TeacherSection) -> Unit,
    onAvatarTap: () -> Unit,
) {
    // zIndex(1f) makes the rail draw above the content box wherever the two overlap.
    Column(
        modifier = Modifier
            .zIndex(1f)
            .width(88.dp)
            .fillMaxHeight()
            .clayBar(RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp))
            .padding(top = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mascot at the top of the rail.
        MunjaMascotDisc(size = 56.dp)

        // Fixed gap between the mascot and the first nav tile.
        Spacer(Modifier.height(22.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The order of TeacherSection.entries sets the order of the rail. A tile is
            // highlighted only while it is the current section and the profile panel is closed, so
            // opening the profile un-highlights every tile.
            for (sec in TeacherSection.entries) {
                TeacherNavItem(sec = sec, active = sec == section && !profileOpen) { onSelect(sec) }
            }
        }

        // This weighted spacer takes all leftover height, pushing the avatar to the bottom of the
        // rail.
        Spacer(Modifier.weight(1f))

        // Profile avatar at the foot — toggles the profile panel.
        Box(
            modifier = Modifier
                .mjTap(onClick = onAvatarTap)
                .clayAvatar(CircleShape)
                .then(if (profileOpen) Modifier.border(2.dp, brand, CircleShape) else Modifier)
                .size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the letter that avatarInitial derives from the display name.
            Text(initial, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        }
    }
}

/**
 * Draws one rail tile. An active tile gets a tinted chip and an accent pill at its leading edge. A
 * locked tile gets a pressed-in fill, a faded tint and a padlock badge. Any other tile has no
 * background and a muted tint. Every tile reports taps through onClick, including locked ones, so
 * the shell can raise its toast.
 */
@Composable
private fun TeacherNavItem(sec: TeacherSection, active: Boolean, onClick: () -> Unit) {
    // The row spans the full rail width, so the accent pill lands on the rail's leading edge while
    // the tile stays centred.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Active accent pill down the leading edge.
        if (active) {
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .clayChip(sec.accent, sec.ink, RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp))
                        .size(width = 4.dp, height = 28.dp),
            )
        }
        // The inner box anchors the lock badge to the tile rather than the full-width row.
        Box(contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .mjTap(onClick = onClick)
                .then(
                    when {
                        // active is checked before locked, so a tile that is both would get the
                        // active style.
                        active -> Modifier.clayChip(sec.tint, sec.accent, RoundedCornerShape(20.dp))
                        // A locked tile looks pressed in, but it stays tappable.
                        sec.locked -> Modifier.clayPressed(inputFill, RoundedCornerShape(20.dp))
                        else -> Modifier
                    },
                )
                .width(64.dp)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tint follows the same precedence as the background. Locked tiles use muted at
            // 45% alpha, so the icon and label fade together.
            val tint = when { active -> sec.ink; sec.locked -> muted.copy(alpha = 0.45f); else -> muted }
            MIcon(kind = sec.icon, size = 23.dp, color = tint)
            // maxLines = 1 keeps every tile the same height inside the 64dp width.
            Text(
                text = sec.label,
                color = tint,
                fontSize = 11.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                fontFamily = poppins,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                maxLines = 1,
            )
        }
        // The "coming soon" padlock on the tile's top-right corner.
        if (sec.locked) {
            // The offset moves the badge 3dp right and 3dp up, so it overhangs the tile's corner
            // instead of sitting inside it.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(3.dp, (-3).dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A filled padlock in the faint colour, 14dp across.
                MIcon("lock", 14.dp, faint, filled = true)
            }
        }
        }
    }
}

// ── Coming-soon toast ────────────────────────────────────────────────────────

@Composable
private fun BoxScope.ComingSoonToast(toast: LockedToast, onDone: () -> Unit) {
    // Remembered per toast id, so each new toast starts a fresh Animatable at 0 instead of
    // continuing the previous one's value.
    val prog =
        remember(toast.id) { Animatable(0f) }
    // The sequence is 240ms in, a 2520ms hold and 200ms out, about 2.96s in total, and then
    // onDone. A new id cancels this coroutine and starts again, so an older toast's onDone never
    // fires.
    LaunchedEffect(toast.id) {
        prog.animateTo(1f, tween(240, easing = mjEaseOutBack))
        delay(2520)
        prog.animateTo(0f, tween(200, easing = LinearEasing))
        onDone()
    }
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
            .graphicsLayer {
                // Clamped to 0..1, so if the ease-in easing overshoots, alpha cannot exceed 1 and
                // the offset cannot go negative.
                val p = prog.value.coerceIn(0f, 1f)
                alpha = p
                // The toast slides up from 18dp below its resting place. At p = 0.5 it sits 9dp
                // low, and at p = 1 it is in place.
                translationY = (1f - p) * 18.dp.toPx()
            }
            .clayCard(RoundedCornerShape(22.dp), elevation = 16.dp)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The padlock in the notes ink colour matches the locked tiles that raise this toast.
        MIcon("lock", 17.dp, notesInk)
        Spacer(Modifier.width(10.dp))
        // The message comes from the shell and names the locked section.
        Text(toast.text, color = textInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
    }
}
