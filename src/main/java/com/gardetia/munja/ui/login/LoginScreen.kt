/*
 * Draws an animated login screen whose intro is driven by one timeline value measured in seconds.
 * LoginScreen runs an Animatable from 0 to IntroSeconds and picks a stacked column when the screen
 * is taller than wide, or a side-by-side row otherwise. It hands that same Animatable to HeroPane
 * and LoginCard. Each animated element reads intro.value inside graphicsLayer or drawBehind and
 * turns it into eased 0..1 progress with phase, with its start offset from the cue constants.
 * Field text and the password toggle are held in LoginScreen and passed down through LoginCard
 * into ClayField, and a tap during the intro jumps the timeline to its end.
 */
package com.gardetia.munja.ui.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjFloat
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayCoralShade
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.clayTeal
import com.gardetia.munja.ui.theme.clayTealShade
import com.gardetia.munja.ui.theme.clayYellow
import com.gardetia.munja.ui.theme.clayYellowShade
import com.gardetia.munja.ui.theme.ctaGradTop
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.owlDisc
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.textInk
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayToy
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Intro timeline cues, in seconds.
private const val CueShapes = 0.0f
/**
 * Also the base of the mascot wobble: its rotation is computed from t minus this value, even
 * though the mascot itself appears from 1.9 s.
 */
private const val CueOwl = 1.4f
private const val CueWord = 3.0f
private const val CueLogin = 4.8f
/**
 * Row weight of the hero pane against weight 1 for the card side, so the hero gets slightly more
 * than half the width.
 */
private const val HeroWeight = 1.04f
/**
 * Must stay in step with the 7200 ms tween in LoginScreen, so that the animated value equals
 * elapsed seconds.
 */
internal const val IntroSeconds = 7.2f

// Size of the reference layout the hero offsets are scaled against.
private val MockW = 1280.dp
private val MockH = 800.dp

/**
 * The three easings are shared by every phase call below; changing one alters all elements that
 * use it.
 */
private val EaseOutBack: Easing = mjEaseOutBack
private val EaseInOutCubic = CubicBezierEasing(0.65f, 0.0f, 0.35f, 1.0f)
private val EaseOutQuad = CubicBezierEasing(0.25f, 0.46f, 0.45f, 0.94f)

/**
 * Six colors for six confetti dots; the burst places dot i at i*60-15 degrees, so this list's
 * length sets the spacing.
 */
private val BurstColors = listOf(clayCoral, clayYellow, clayTeal, ctaGradTop, clayCoral, clayTeal)

// Non-breaking space keeps the gap visible between the animated letters.
private val WordmarkLetters = "Munja AI".map { if (it == ' ') '\u00A0' else it }

private val CardShape = RoundedCornerShape(40.dp)
private val FieldShape = RoundedCornerShape(24.dp)
private val CtaShape = RoundedCornerShape(33.dp)

// Eased progress of a segment [start, start + dur] of the timeline, 0 before and 1 after.
private fun phase(t: Float, start: Float, dur: Float, ease: Easing): Float =
    if (t <= start) 0f else if (t >= start + dur) 1f else ease.transform((t - start) / dur)

/**
 * Keeps alpha and mix inputs inside 0..1 for any progress value that falls outside that range.
 */
private fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

// Fully visible after the first quarter of a phase.
private fun vis(e: Float): Float = clamp01(e * 4f)

/**
 * Entry point of the login UI; onDemo and onTeacherDemo are passed through to LoginCard.
 */
@Composable
fun LoginScreen(vm: LoginViewModel, onDemo: () -> Unit = {}, onTeacherDemo: () -> Unit = {}) {
    // Collected view-model state drives the submitting spinner and the error chip; the field
    // values themselves stay local.
    val state by vm.state.collectAsState()
    var id by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Kick the intro timeline once when the screen mounts.
    val intro = remember { Animatable(0f) }
    // Linear easing over exactly IntroSeconds*1000 ms makes intro.value read as seconds, so every
    // cue constant is a wall-clock time.
    LaunchedEffect(Unit) { intro.animateTo(IntroSeconds, tween(7200, easing = LinearEasing)) }
    // derivedStateOf recomposes readers only when the boolean flips at the end, not on every
    // animation frame.
    val introRunning by remember { derivedStateOf { intro.value < IntroSeconds } }

    BoxWithConstraints(Modifier.fillMaxSize().background(canvas)) {
        // Dp divided by Dp gives a plain Float scale; for example, a 1920 dp wide window gives sx
        // = 1.5, which stretches the hero offsets proportionally.
        val sx = maxWidth / MockW
        val sy = maxHeight / MockH
        // Portrait-like screens (height greater than width) use the stacked column; square or wide
        // screens use the row.
        val stacked = maxHeight > maxWidth
        // Starting horizontal offset of the hero column in the row layout; it slides back to zero
        // from CueLogin. For a 1280 dp width this is about 314 dp.
        val heroShift = maxWidth * 0.24509805f

        when {
            stacked -> {
                // Leaves 24 dp on each side on narrow screens; for example, a 360 dp wide phone
                // gets a 312 dp card, and anything from 488 dp up is capped at 440 dp.
                val cardWidth = minOf(440.dp, maxWidth - 48.dp)
                // imePadding plus scrolling let the card move above the keyboard while its fields
                // stay reachable.
                Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
                    HeroPane(intro, sx, sy, 0.dp, stacked = true, modifier = Modifier.fillMaxWidth().height(330.dp))
                    // The submit lambda reads id and password when it is invoked, so it always
                    // sends the current field text.
                    LoginCard(
                        intro, sy, state, id, { id = it }, password, { password = it },
                        showPassword, { showPassword = !showPassword }, { vm.submit(id, password) }, onDemo, onTeacherDemo, inline = true,
                        cardWidth = cardWidth,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
            else -> Row(Modifier.fillMaxSize()) {
                // The shift is passed only here; the stacked hero moves vertically instead and
                // gets 0 dp.
                HeroPane(intro, sx, sy, heroShift, stacked = false, modifier = Modifier.weight(HeroWeight).fillMaxHeight())
                // Only the card side takes imePadding in the row layout, so the keyboard does not
                // push the hero.
                Box(Modifier.weight(1f).fillMaxHeight().imePadding(), contentAlignment = Alignment.Center) {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 24.dp)) {
                        LoginCard(
                            intro, sy, state, id, { id = it }, password, { password = it },
                            showPassword, { showPassword = !showPassword }, { vm.submit(id, password) }, onDemo, onTeacherDemo, inline = false,
                        )
                    }
                }
            }
        }

        // Swallow taps while the timeline is still running; a tap skips to the end state.
        if (introRunning) {
            // Declared after the layouts so it sits on top and receives taps first; it is removed
            // once introRunning turns false.
            Box(
                Modifier.matchParentSize().pointerInput(Unit) {
                    // detectTapGestures' callback is not suspending, so coroutineScope supplies
                    // the scope that launch needs for snapTo.
                    coroutineScope {
                        // snapTo cancels the running animateTo and jumps to the final value, so
                        // every phase reads as finished at once.
                        detectTapGestures { launch { intro.snapTo(IntroSeconds) } }
                    }
                }
            )
        }
    }
}

/**
 * Draws the three clay shapes, the owl disc with its mascot, the wordmark and the tagline, all
 * positioned by the shared intro clock.
 */
@Composable
private fun HeroPane(
    intro: Animatable<Float, AnimationVector1D>,
    sx: Float,
    sy: Float,
    shift: Dp,
    stacked: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // All timeline reads happen inside graphicsLayer blocks, so each frame updates layer
    // properties without recomposing this tree.
    Box(modifier) {
        // Coral blob
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(if (stacked) 22.dp else 76.dp, if (stacked) 22.dp else 64.dp)
                .graphicsLayer {
                    // Drops in during 0.15–0.95 s; in the row layout it also rests offset until it
                    // slides home between 4.7 and 5.7 s.
                    val t = intro.value
                    val e = phase(t, CueShapes + 0.15f, 0.8f, EaseOutBack)
                    if (stacked) {
                        translationY = -(1f - clamp01(e)) * (sy * 64f).dp.toPx()
                    } else {
                        // slide goes from 1 to 0. With sx = sy = 1 at t = 3 s it is still 1, so
                        // the blob sits 46 dp right and 78 dp lower than its final spot.
                        val slide = 1f - phase(t, CueLogin - 0.1f, 1f, EaseInOutCubic)
                        translationX = (46f * slide * sx).dp.toPx()
                        // The second term lifts the blob 150*sy dp above its spot before entry and
                        // reaches zero once e reaches 1.
                        translationY = (slide * 78f * sy).dp.toPx() - (1f - clamp01(e)) * (sy * 150f).dp.toPx()
                    }
                    alpha = vis(e)
                    scaleX = popScale(e)
                    // Every pop-in element copies scaleX into scaleY to grow uniformly.
                    scaleY = scaleX
                }
                .mjFloat(5.dp, 3700)
                .clayToy(clayCoral, clayCoralShade)
                .size(if (stacked) 64.dp else 96.dp)
        )

        // Yellow tile
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(if (stacked) (-22).dp else (-64).dp, if (stacked) 32.dp else 150.dp)
                .graphicsLayer {
                    // Starts 0.3 s after the coral blob; its slide starts at CueLogin, between the
                    // blob's and the pill's.
                    val t = intro.value
                    val e = phase(t, CueShapes + 0.45f, 0.8f, EaseOutBack)
                    if (stacked) {
                        translationY = -(1f - clamp01(e)) * (sy * 52f).dp.toPx()
                    } else {
                        val slide = 1f - phase(t, CueLogin, 1f, EaseInOutCubic)
                        // The largest horizontal slide of the three shapes: at sx = 1 it starts
                        // 434 dp to the right of its resting place.
                        translationX = (434f * slide * sx).dp.toPx()
                        translationY = (slide * 58f * sy).dp.toPx()
                    }
                    // Spins in with the entry, from -80 degrees to 14 degrees; halfway through,
                    // mix gives -33 degrees.
                    rotationZ = mix(-80f, 14f, clamp01(e))
                    alpha = vis(e)
                    scaleX = popScale(e)
                    scaleY = scaleX
                }
                .mjFloat(5.dp, 3300)
                .clayToy(clayYellow, clayYellowShade, RoundedCornerShape(26.dp))
                .size(if (stacked) 56.dp else 74.dp)
        )

        // Teal pill
        Box(
            Modifier
                .align(if (stacked) Alignment.TopStart else Alignment.BottomStart)
                .offset(if (stacked) 22.dp else 92.dp, if (stacked) 108.dp else (-78).dp)
                .graphicsLayer {
                    // The last shape to enter, at 0.75 s; in the row layout it also slides from
                    // below-left at CueLogin + 0.1 s.
                    val t = intro.value
                    val e = phase(t, CueShapes + 0.75f, 0.8f, EaseOutBack)
                    if (stacked) {
                        translationX = -(1f - clamp01(e)) * (sx * 100f).dp.toPx()
                    } else {
                        val slide = 1f - phase(t, CueLogin + 0.1f, 1f, EaseInOutCubic)
                        // Combines a horizontal entry from 240*sx dp to the left with the later
                        // slide from 54*sx dp to the right; each term reaches zero when its phase
                        // completes.
                        translationX = (54f * slide * sx).dp.toPx() - (1f - clamp01(e)) * (sx * 240f).dp.toPx()
                        translationY = (slide * -54f * sy).dp.toPx()
                    }
                    alpha = vis(e)
                    scaleX = popScale(e)
                    scaleY = scaleX
                }
                .mjFloat(5.dp, 3900)
                .clayToy(clayTeal, clayTealShade)
                .size(if (stacked) 72.dp else 118.dp, if (stacked) 34.dp else 46.dp)
        )

        Column(
            Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    // Moves the whole centre column to its final place over 4.8–5.95 s, in step
                    // with the card's arrival.
                    val e = phase(intro.value, CueLogin, 1.15f, EaseInOutCubic)
                    if (stacked) {
                        translationY = (1f - e) * (sy * -24f).dp.toPx()
                    } else {
                        translationX = (1f - e) * shift.toPx()
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Confetti is drawn only in the row layout.
                if (!stacked) {
                    // Confetti burst around the owl disc.
                    Spacer(
                        Modifier.matchParentSize().drawBehind {
                            // Runs 2.0–2.75 s. Outside that open range nothing is drawn, so the
                            // dots leave no trace at rest.
                            val e = phase(intro.value, 2.0f, 0.75f, EaseOutQuad)
                            if (e <= 0f || e >= 1f) return@drawBehind
                            // Alpha rises over the first quarter and then fades toward zero; for
                            // example, e = 0.5 gives 1 * 0.5 = 0.5, with radius mix(150, 240, 0.5)
                            // = 195 times sy dp.
                            val a = clamp01(4f * e) * (1f - e)
                            val r = (mix(150f, 240f, e) * sy).dp.toPx()
                            val dot = 8.dp.toPx()
                            BurstColors.forEachIndexed { i, c ->
                                val ang = ((i * 60f - 15f) * PI / 180f).toFloat()
                                drawCircle(c, dot, Offset(center.x + cos(ang) * r, center.y + sin(ang) * r), alpha = a)
                            }
                        }
                    )
                }
                Box(
                    Modifier
                        .mjFloat(7.dp, 2600)
                        .graphicsLayer {
                            // The disc pops in at 1.15–2.05 s, before the mascot inside it starts
                            // at 1.9 s.
                            val e = phase(intro.value, 1.15f, 0.9f, EaseOutBack)
                            alpha = vis(e)
                            scaleX = popScale(e)
                            scaleY = scaleX
                        }
                        .clayCard(
                            shape = CircleShape,
                            fill = owlDisc,
                            elevation = 22.dp,
                            topHighlight = 0.62f,
                            shadowAlpha = 0.85f,
                            rimAlpha = 0.35f,
                        )
                        .size(if (stacked) 180.dp else 308.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    MunjaMascot(
                        Modifier.graphicsLayer {
                            val t = intro.value
                            // The mascot scales in at 1.9–2.9 s.
                            val e = phase(t, 1.9f, 1f, EaseOutBack)
                            alpha = vis(e)
                            scaleX = popScale(e)
                            scaleY = scaleX
                            // Short wobble that dies out after the owl lands.
                            val k = t - CueOwl
                            // Full 7-degree amplitude until k = 0.5 (t = 1.9 s), then it decays
                            // linearly to zero at k = 2.1 (t = 3.5 s); at t = 2.4 s the limit is 7
                            // * 0.6875, or about 4.8 degrees. Multiplying by clamp01(e) keeps it
                            // still before the pop-in.
                            rotationZ = sin(6f * k) * 7f * clamp01(1f - (k - 0.5f) / 1.6f) * clamp01(e)
                        },
                        if (stacked) 124.dp else 212.dp,
                    )
                }
            }

            Spacer(Modifier.height(if (stacked) 18.dp else 34.dp))

            // The letters are eight separate Text nodes, so their semantics are replaced by one
            // description for the whole word.
            Row(Modifier.clearAndSetSemantics { contentDescription = "Munja AI" }) {
                WordmarkLetters.forEachIndexed { i, ch ->
                    Text(
                        ch.toString(),
                        Modifier.graphicsLayer {
                            // Each letter starts 0.08 s after the previous one; the eighth starts
                            // at 3.56 s and settles by 4.11 s.
                            val e = phase(intro.value, i * 0.08f + CueWord, 0.55f, EaseOutBack)
                            alpha = vis(e)
                            translationY = if (stacked) ((1f - e) * 30f * sy).dp.toPx() else (1f - e) * 46.dp.toPx()
                            scaleX = popScale(e)
                            scaleY = scaleX
                        },
                        color = brandDisplay,
                        fontSize = if (stacked) 44.sp else 60.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = baloo,
                    )
                }
            }

            Spacer(Modifier.height(if (stacked) 7.dp else 10.dp))

            Text(
                "Your study buddy, anytime.",
                Modifier.graphicsLayer {
                    // Fades in at 3.9–4.4 s using e directly as alpha, without vis.
                    val e = phase(intro.value, 3.9f, 0.5f, EaseOutQuad)
                    alpha = e
                    translationY = if (stacked) ((1f - e) * 14f * sy).dp.toPx() else 18.dp.toPx() * (1f - e)
                },
                color = muted,
                fontSize = if (stacked) 15.sp else 19.sp,
                fontFamily = inter,
            )
        }
    }
}

/**
 * Login form: title, two fields, an optional error chip and the submit button. It animates in on
 * the same clock after the hero has settled.
 */
@Composable
private fun LoginCard(
    intro: Animatable<Float, AnimationVector1D>,
    sy: Float,
    state: LoginUiState,
    id: String,
    onId: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    show: Boolean,
    onToggleShow: () -> Unit,
    onSubmit: () -> Unit,
    onDemo: () -> Unit,
    onTeacherDemo: () -> Unit,
    inline: Boolean = false,
    cardWidth: Dp = 440.dp,
) {
    // Submitting is allowed only when no request is running and both fields contain non-whitespace
    // text.
    val canSubmit = !state.submitting && id.isNotBlank() && password.isNotBlank()
    val ctaAlpha = if (state.submitting) 0.75f else 1f

    Column(
        Modifier
            .graphicsLayer {
                // The card arrives at 5.35–6.3 s, starting from 92% size and growing to full size.
                val e = phase(intro.value, CueLogin + 0.55f, 0.95f, EaseOutBack)
                alpha = vis(e)
                if (inline) {
                    // Stacked layouts rise from 96*sy dp below; the row layout slides in from 620
                    // dp to the right.
                    translationY = ((1f - e) * 96f * sy).dp.toPx()
                } else {
                    translationX = (1f - e) * 620.dp.toPx()
                }
                scaleX = e * 0.08f + 0.92f
                scaleY = scaleX
            }
            .clayCard(CardShape)
            .width(cardWidth)
            .padding(horizontal = 46.dp, vertical = 44.dp)
    ) {
        Text("Hi there!", color = textInk, fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Spacer(Modifier.height(7.dp))
        Text("Log in to keep studying with Munja.", color = muted, fontSize = 15.5.sp, fontFamily = inter)
        Spacer(Modifier.height(26.dp))

        // ID field: ImeAction.Next moves the keyboard toward the password field.
        FieldLabel("Student ID")
        Spacer(Modifier.height(9.dp))
        ClayField(id, onId, ImeAction.Next)
        Spacer(Modifier.height(16.dp))

        FieldLabel("Password")
        Spacer(Modifier.height(9.dp))
        ClayField(
            password,
            onPassword,
            ImeAction.Done,
            if (show) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                Box(
                    Modifier
                        .semantics { contentDescription = if (show) "Hide password" else "Show password" }
                        .mjTap { onToggleShow() }
                        .clayCard(
                            shape = CircleShape,
                            elevation = 7.dp,
                            shadeColor = clayShade,
                            topHighlight = 0.35f,
                            shadowAlpha = 0.6f,
                            rimAlpha = 0.12f,
                        )
                        .size(42.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    MIcon("eye", 20.dp, faint)
                }
            },
        )

        // The chip shows only while the state carries a non-null error.
        state.error?.let { error ->
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clayChip(reelsTint, alert, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(error, color = alert, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            }
        }

        Spacer(Modifier.height(30.dp))

        Box(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // One quick squash of the button once the card has landed.
                    val s = 1f - sin(clamp01((intro.value - 6.3500004f) / 0.5f) * PI.toFloat()) * 0.09f
                    scaleX = s
                    scaleY = s
                    // Dims to 0.75 while a request is in flight.
                    alpha = ctaAlpha
                }
                .mjSquish(canSubmit, onSubmit)
                .clayCta(CtaShape)
                .height(66.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label for the whole time submitting is true.
            if (state.submitting) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
            } else {
                Text("Let's Go!", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            }
        }

        Spacer(Modifier.height(22.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Text("Forgot your login? ", color = muted, fontSize = 14.sp, fontFamily = inter)
            Text(
                "Ask the person who gave it to you.",
                color = brandDisplay,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(text, color = labelMuted, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
}

/**
 * Single-line text field with a clay background and an optional trailing slot. The caller owns the
 * value and any visual transformation.
 */
@Composable
private fun ClayField(
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.clayPressed(inputFill, FieldShape).fillMaxWidth().height(64.dp),
        textStyle = TextStyle(color = textInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (trailing != null) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction,
        ),
        singleLine = true,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(chatAccent),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxSize().padding(start = 22.dp, end = if (trailing != null) 12.dp else 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text take the leftover width, so the trailing button stays
                // pinned at the end.
                Box(Modifier.weight(1f)) { inner() }
                trailing?.invoke()
            }
        },
    )
}

/**
 * Linear interpolation: t = 0 gives a, t = 1 gives b, and values outside 0..1 extrapolate.
 */
private fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

// Keeps the layer scale above zero while a shape is still hidden.
private fun popScale(e: Float): Float = if (e < 0.001f) 0.001f else e
