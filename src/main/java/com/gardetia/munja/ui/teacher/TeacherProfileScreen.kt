/*
 * Shows the teacher's profile as a Compose screen: a header with a back button, then a scrollable
 * card with an avatar letter, the display name, two label/value rows and a log-out button. All
 * shown values are read from the given Session or are fixed text. Logging out takes two steps. The
 * card button only sets the saved confirmLogout flag. That flag makes a dialog appear, and only
 * that dialog's Log out button calls onLogout. InfoRow is the private helper that draws each
 * label/value row in the card.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.avatarInitial
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.clayAvatar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayCoralDeep
import com.gardetia.munja.ui.theme.clayCoralShade
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

// Teacher profile.

@Composable
fun TeacherProfileScreen(session: Session, onBack: () -> Unit, onLogout: () -> Unit) {
    // rememberSaveable keeps this flag in saved instance state, so an open confirmation dialog
    // comes back open after a configuration change instead of silently closing.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Drop any focus and keyboard left over when the screen opens.
    LaunchedEffect(Unit) {
        // The force argument of true clears focus even if the focused element would normally keep
        // it. The keyboard controller can be null, so hide is called through a safe call.
        focusManager.clearFocus(true)
        keyboard?.hide()
    }
    // Background taps are swallowed without any indication.
    val noRipple = remember { MutableInteractionSource() }

    // Because clickable comes before padding in the chain, its hit area covers the whole screen
    // including the 30 dp margin. The empty onClick means a tap here does nothing beyond being
    // handled by the Column.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(canvas)
                .clickable(interactionSource = noRipple, indication = null, onClick = {})
                .padding(30.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header — back + title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 46 dp square back button; the tap handler passes straight to onBack, and the
            // screen itself does no navigation.
            Box(
                modifier =
                    Modifier
                        .mjTap(onClick = onBack)
                        .clayCard(RoundedCornerShape(16.dp), elevation = 10.dp)
                        .size(46.dp),
                contentAlignment = Alignment.Center,
            ) {
                MIcon(kind = "chevL", size = 20.dp, color = labelMuted)
            }
            Spacer(Modifier.width(14.dp))
            Text("Profile", color = textInk, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 26.sp)
        }

        // weight(1f) gives this Box all the height left under the header, and verticalScroll lets
        // the card scroll when it is taller than that space. The card has a fixed width, so Center
        // mainly keeps it in the horizontal middle.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
            // The first padding sits outside clayCard and acts as a margin around the card. The
            // second padding sits inside it and spaces the content away from the card edge.
            Column(
                modifier =
                    Modifier
                        .width(520.dp)
                        .padding(vertical = 24.dp)
                        .clayCard(RoundedCornerShape(34.dp), elevation = 22.dp)
                        .padding(horizontal = 44.dp, vertical = 38.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier =
                        Modifier
                            .clayAvatar(CircleShape, elevation = 16.dp)
                            .size(96.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 96 dp circle shows whatever avatarInitial returns for the display name,
                    // drawn in white over the clayAvatar fill.
                    Text(
                        avatarInitial(session.displayName),
                        color = Color.White,
                        fontFamily = baloo,
                        fontWeight = FontWeight.Bold,
                        fontSize = 38.sp,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(session.displayName, color = textInk, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 28.sp)
                Spacer(Modifier.height(24.dp))
                // The value shown under the "Teacher ID" label is read from session.studentId.
                InfoRow(label = "Teacher ID", value = session.studentId)
                Spacer(Modifier.height(10.dp))
                // The version text is a fixed literal in this code, so it does not change unless
                // this line is edited.
                InfoRow(label = "App version", value = "0.6.0")
                Spacer(Modifier.height(28.dp))

                // Pressing this button only sets confirmLogout to true. The actual logout happens
                // in the dialog below, so a single tap here can never end the session.
                Text(
                    "Log out",
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .mjSquish { confirmLogout = true }
                            .clayGradient(clayCoral, clayCoralDeep, clayCoral, clayCoralShade, CircleShape, 14.dp)
                            .padding(vertical = 15.dp),
                    textAlign = TextAlign.Center,
                    color = Color.White,
                    fontFamily = baloo,
                    fontWeight = FontWeight.Bold,
                    fontSize = 19.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Your notes stay in your library, ready the next time you log in.",
                    fontFamily = inter,
                    fontSize = 13.sp,
                    color = muted,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
        }
    }

    // The Dialog is composed only while the flag is true. onDismissRequest, which fires on a back
    // press or a tap outside the dialog, clears the flag and so removes the dialog.
    if (confirmLogout) {
        Dialog(onDismissRequest = { confirmLogout = false }) {
            Column(
                modifier =
                    Modifier
                        .padding(24.dp)
                        .width(400.dp)
                        .clayCard(RoundedCornerShape(34.dp), elevation = 22.dp)
                        .padding(horizontal = 34.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MunjaMascotDisc(size = 104.dp, elevation = 12.dp)
                Spacer(Modifier.height(16.dp))
                Text("Log out of Munja?", color = textInk, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "You'll need your Teacher ID and password to log back in.",
                    fontFamily = inter,
                    fontSize = 14.sp,
                    color = muted,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // "Stay" closes the dialog by clearing the flag, the same way a dismiss
                    // request does, and leaves the session alone.
                    Text(
                        "Stay",
                        modifier =
                            Modifier
                                .mjTap { confirmLogout = false }
                                .clayChip(chipLavender, clayShade, CircleShape)
                                .padding(horizontal = 30.dp, vertical = 14.dp),
                        color = textInk,
                        fontFamily = baloo,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                    )
                    Text(
                        "Log out",
                        modifier =
                            Modifier
                                .mjSquish {
                                    // The flag is cleared before onLogout runs. If the caller
                                    // keeps this screen composed, for example while navigation is
                                    // still switching screens, the dialog is already gone and does
                                    // not linger.
                                    confirmLogout = false
                                    onLogout()
                                }
                                .clayGradient(clayCoral, clayCoralDeep, clayCoral, clayCoralShade, CircleShape, 12.dp)
                                .padding(horizontal = 30.dp, vertical = 14.dp),
                        color = Color.White,
                        fontFamily = baloo,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one read-only row on an input-style pressed background, with the label on the left and the
 * value on the right. It is used for both rows in the profile card.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
) {
    Row(
        modifier =
            Modifier
                .clayPressed(inputFill, RoundedCornerShape(18.dp))
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the label take all the width the value does not need. This pushes the
        // value to the right edge, for example a short ID sits flush right while "Teacher ID"
        // fills the rest of the row.
        Text(label, modifier = Modifier.weight(1f), fontFamily = inter, fontWeight = FontWeight.Medium, color = labelMuted, fontSize = 14.sp)
        Text(value, fontFamily = inter, fontWeight = FontWeight.SemiBold, color = textInk, fontSize = 14.sp)
    }
}
