/*
 * Renders a read-only profile panel from the given Session: a header row with a back button and
 * title, then a scrollable card showing the avatar initial, display name, grade chip, student ID,
 * app version and a Log out button. Logging out takes two steps: the card's button only sets a
 * saved flag that shows a Dialog, and only the dialog's confirming button calls onLogout. Stay, or
 * dismissing the dialog, just clears the flag. Navigation is left to the caller through onBack and
 * onLogout, and the screen keeps no state of its own besides that flag and one tap source.
 */
package com.gardetia.munja.ui.profile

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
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
import com.gardetia.munja.ui.theme.brandDisplay
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayAvatar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayCoralDeep
import com.gardetia.munja.ui.theme.clayCoralShade
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

/**
 * The signed-in learner's account panel: read-only identity plus Log out.
 * The session arrives as a parameter.
 */
@Composable
fun ProfileScreen(
    session: Session,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Saved with rememberSaveable rather than remember, so an open confirmation dialog stays open
    // after the activity is recreated, for example on rotation.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }

    // Both are read during composition because composition locals cannot be read inside the
    // LaunchedEffect coroutine below.
    val focusManager = LocalFocusManager.current
    // This can be null when no software keyboard controller is available, hence the safe call on
    // hide().
    val keyboardController = LocalSoftwareKeyboardController.current
    // Drop any focus and keyboard left over from the previous screen.
    LaunchedEffect(Unit) {
        // With force set to true, focus is cleared even if the focused element would otherwise
        // refuse to give it up.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Remembered so the background clickable keeps the same interaction source across
    // recompositions instead of getting a new one each time.
    val backgroundTapSource = remember { MutableInteractionSource() }

    // The clickable comes before padding(30.dp), so the no-op tap handler covers the whole screen,
    // including the padded margin.
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            // Swallows taps on the background without any ripple.
            .clickable(
                interactionSource = backgroundTapSource,
                indication = null
            ) {}
            .padding(30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: a 46 dp back button, a 14 dp gap, then the title text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Modifier order matters here: the tap handler wraps the card styling, and size(46.dp)
            // fixes the final box, so the whole square responds to onBack.
            Box(
                Modifier
                    .mjTap(onClick = onBack)
                    .clayCard(RoundedCornerShape(16.dp), elevation = 10.dp)
                    .size(46.dp),
                contentAlignment = Alignment.Center,
            ) {
                MIcon(
                    kind = "chevL",
                    size = 20.dp,
                    color = labelMuted
                )
            }
            Spacer(Modifier.width(14.dp))
            Text(
                "Profile",
                color = textInk,
                fontWeight = FontWeight.Bold,
                fontSize = 26.sp,
                fontFamily = baloo
            )
        }

        // weight(1f) gives this box all the height left below the header. verticalScroll lets a
        // card taller than that space scroll, and Center keeps a shorter card in the middle.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center
        ) {
            // The first padding sits outside clayCard and spaces the card from the scroll edges.
            // The second sits inside it and pads the content, so swapping them would change the
            // card's drawn size.
            Column(
                Modifier
                    .width(520.dp)
                    .padding(vertical = 24.dp)
                    .clayCard(RoundedCornerShape(34.dp), elevation = 22.dp)
                    .padding(horizontal = 44.dp, vertical = 38.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Avatar disc with the name's initial in baloo.
                Box(
                    Modifier
                        .clayAvatar(CircleShape, 16.dp)
                        .size(96.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The initial is taken from displayName through avatarInitial, the same field
                    // shown in full just below.
                    Text(
                        avatarInitial(session.displayName),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 38.sp,
                        fontFamily = baloo
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    session.displayName,
                    color = textInk,
                    fontWeight = FontWeight.Bold,
                    fontSize = 28.sp,
                    fontFamily = baloo
                )
                Spacer(Modifier.height(10.dp))
                // The grade is placed in the string as it is, so the chip reads "Class " followed
                // by whatever session.grade renders as.
                Text(
                    "Class ${session.grade}",
                    modifier = Modifier
                        .clayChip(chipLavender, clayShade, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 7.dp),
                    color = brandDisplay,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    fontFamily = inter
                )

                Spacer(Modifier.height(26.dp))
                // InfoRow puts the label on the left and the value on the right. A long student ID
                // squeezes the label, because the label holds the weighted space.
                InfoRow("Student ID", session.studentId)
                Spacer(Modifier.height(10.dp))
                // The version is a fixed string literal here, so it changes only when this line is
                // edited.
                InfoRow("App version", "0.6.0")

                Spacer(Modifier.height(28.dp))
                // This button does not log out. It only sets confirmLogout, which causes the
                // Dialog below to be composed on the next recomposition.
                Text(
                    "Log out",
                    modifier = Modifier
                        .fillMaxWidth()
                        .mjSquish(onClick = { confirmLogout = true })
                        .clayGradient(clayCoral, clayCoralDeep, clayCoral, clayCoralShade, CircleShape, 14.dp)
                        .padding(vertical = 15.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 19.sp,
                    fontFamily = baloo,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                // Centred footnote under the button, in muted colour with an 18 sp line height so
                // it wraps neatly inside the 520 dp card.
                Text(
                    "Your chats, mind maps and saved cards stay safe on this tablet for the next time you log in.",
                    color = muted,
                    fontSize = 13.sp,
                    fontFamily = inter,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
        }
    }

    // The dialog exists only while the flag is true. Every way of closing it works by clearing
    // that flag rather than by calling into the Dialog.
    if (confirmLogout) {
        // A back press or a tap outside the dialog runs this callback, which only hides the dialog
        // and leaves the session untouched.
        Dialog(onDismissRequest = { confirmLogout = false }) {
            Column(
                Modifier
                    .padding(24.dp)
                    .width(400.dp)
                    .clayCard(RoundedCornerShape(34.dp), elevation = 22.dp)
                    .padding(horizontal = 34.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MunjaMascotDisc(size = 104.dp, elevation = 12.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    "Log out of Munja?",
                    color = textInk,
                    fontWeight = FontWeight.Bold,
                    fontSize = 24.sp,
                    fontFamily = baloo
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "You'll need your Student ID and password to log back in.",
                    color = muted,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cancels by clearing the flag. It uses mjTap, while the confirming button
                    // uses mjSquish.
                    Text(
                        "Stay",
                        modifier = Modifier
                            .mjTap(onClick = { confirmLogout = false })
                            .clayChip(chipLavender, clayShade, CircleShape)
                            .padding(horizontal = 30.dp, vertical = 14.dp),
                        color = textInk, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                        fontFamily = baloo
                    )
                    // The flag is cleared before onLogout runs, so if the caller keeps this screen
                    // composed after logging out, the dialog does not remain on top.
                    Text(
                        "Log out",
                        modifier = Modifier
                            .mjSquish(onClick = {
                                confirmLogout =
                                    false
                                onLogout()
                            })
                            .clayGradient(clayCoral, clayCoralDeep, clayCoral, clayCoralShade, CircleShape, 12.dp)
                            .padding(horizontal = 30.dp, vertical = 14.dp),
                        color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                        fontFamily = baloo
                    )
                }
            }
        }
    }
}

/**
 * One labelled value line inside the profile card, used for the student ID and the app version. It
 * shows the text exactly as given, with no formatting.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    // fillMaxWidth comes after the clayPressed background, so the pressed fill spans the row's
    // full width, and the padding that follows insets the texts inside it.
    Row(
        Modifier
            .clayPressed(inputFill, RoundedCornerShape(18.dp))
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the label take all the width the value does not need, which pushes the
        // value to the right edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = labelMuted,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            fontFamily = inter
        )
        // The value has no weight, so it is measured at its natural width first.
        Text(
            value,
            color = textInk,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            fontFamily = inter
        )
    }
}
