/*
 * Draws the presentation screen: a 16:9 slide stage centred between the top and bottom bands, the
 * two bands, a full-size pointer layer, and a tap target over an activity timer that has not yet
 * started. Stage geometry is computed in dp first and reused by the slide surface and the timer
 * target, so both stay aligned. Children are emitted in stacking order, so each later one sits
 * above the earlier ones and receives touches first.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.LaidOutSlide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine
import com.gardetia.munja.core.slides.layout.SlideRect
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlideSurface

@Composable
internal fun BoxWithConstraintsScope.PresentScreenBoxContent(
    slide: Slide?,
    laid: LaidOutSlide?,
    slideContext: SlideContext,
    timerLeft: Int?,
    canvas: SlideCanvas,
    deck: SlideDeck,
    runState: MutableState<PresentRun>,
    activity: SlideBlock.ActivityCard?,
    timerStartedAtState: MutableState<Int?>,
    hidePaceState: MutableState<Boolean>,
    stripOpenState: MutableState<Boolean>,
    pauseOpenState: MutableState<Boolean>,
    peekAtState: MutableState<Int>,
    chromeWakeState: MutableState<Int>,
    stripTrimState: MutableState<Boolean>,
    stripWakeState: MutableState<Int>,
) {
    // Fit a 16:9 stage into the space between the top and bottom bands
    val stageHeight: Dp = maxHeight
        .minus(BandHeight * 2)
        .coerceAtLeast(1.dp)
    // This is the width a 16:9 stage would need to fill the free height. For example, 360dp free
    // height and 800dp width give byHeight 640dp.
    val byHeight: Dp = stageHeight * 1.7777778f
    // Taking the smaller width keeps the stage inside both limits; in the example it is 640dp.
    val stageWidth: Dp = minOf(maxWidth, byHeight)

    // Height is recomputed from the chosen width, so a width-limited stage comes out shorter than
    // the free height.
    val stageHeight2: Dp = stageWidth * 0.5625f
    // Half the spare width centres the stage; in the example that is (800 - 640) / 2 = 80dp.
    val stageX: Dp = maxWidth
        .minus(stageWidth)
        .div(2f)
        .coerceAtLeast(0.dp)
    // Stage top is below the top band plus half of any unused height.
    val stageY: Dp = BandHeight + (stageHeight
        .minus(stageHeight2)
        .div(2f)
        .coerceAtLeast(0.dp))
    // Size of one slide unit on screen; slides are laid out 960 units wide
    val scale: Dp = stageWidth.div(SlideLayoutEngine.SLIDE_W)
    // Bands and touch layers are still drawn when there is no slide or layout.
    if (slide != null && laid != null) {
        SlideSurface(
            slide,
            Modifier
                .offset(stageX, stageY)
                .size(stageWidth, stageHeight2),
            runState.value.currentReveal,
            slideContext,
            timerLeft,
            canvas,
            laid,
        )
    }
    TopBand(this, deck, slide)
    BottomBand(
        this,
        slideContext.marathi,
        slide,
        runState.value.humanPosition,
        runState.value.cardCount,
        runState.value.paceFill,
        runState.value.currentIndex,
        !hidePaceState.value,
    )
    // A new handler block is built only when a different runState object is passed.
    val pointerBlock = remember(runState) {
        PresentScreenPointerBlock(
            peekAtState,
            chromeWakeState,
            runState,
            stripTrimState,
            stripOpenState,
            stripWakeState
        )
    }
    // The pointerInput keys restart the gesture handler when the slide index, strip state or pause
    // state changes.
    Box(
        Modifier
            .matchParentSize()
            .pointerInput(
                runState.value.currentIndex,
                stripOpenState.value,
                pauseOpenState.value,
                block = pointerBlock
            )
    )
    // Recomputed only when one of its keys changes; it is null unless both an activity and a
    // layout exist.
    val timerRect: SlideRect? = remember(activity, laid, slideContext, canvas) {
        if (activity != null && laid != null) {
            SlideLayoutEngine.activityGeometry(activity, laid, canvas.measure, slideContext).timer
        } else {
            null
        }
    }
    // Tap target over the activity timer until it has been started
    if (timerRect != null && timerStartedAtState.value == null) {
        // The timer rect is in slide units, so each value is multiplied by scale and offset by the
        // stage origin.
        Box(
            Modifier
                .offset(
                    x = stageX + timerRect.x * scale,
                    y = stageY + timerRect.y * scale
                )
                .size(timerRect.w * scale, scale * timerRect.h)
                .mjTap {
                    chromeWakeState.value = chromeWakeState.value + 1
                    // Setting a non-null start second removes this tap target on the next
                    // composition.
                    timerStartedAtState.value = runState.value.slideElapsedSeconds
                }
        )
    }
}
