package com.gardetia.munja.ui.practice

import androidx.compose.ui.graphics.Color

/**
 * One confetti particle, defined entirely by its random values plus when it fires. The path it
 * takes is derived from the current time, not stored, so it needs no per-particle state.
 */
class ConfettiPiece(
    val angle: Float,
    val speed: Float,
    val gravity: Float,
    val spin: Float,
    val sway: Float,
    val delay: Float,
    val halfW: Float,
    val halfH: Float,
    val round: Boolean,
    val color: Color,
)
