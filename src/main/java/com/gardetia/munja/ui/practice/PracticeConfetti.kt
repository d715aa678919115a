/*
 * Builds a reproducible set of confetti particles from a seeded Random and draws them at any
 * moment, deriving each one's position, rotation and fade from elapsed time alone. Callers keep
 * one list and call drawConfetti each frame with a fixed start and a rising t.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayTeal
import com.gardetia.munja.ui.theme.clayYellow
import com.gardetia.munja.ui.theme.ctaGradTop
import com.gardetia.munja.ui.theme.practiceAccent
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Confetti burst: paper squares + dots, gravity + a gentle horizontal sway, lifetime 1.55 s.
 */
const val ConfettiLife = 1.55f
const val ConfettiSpread = 0.55f

// Confetti colors off the design's own palette.
private val ConfettiColors = listOf(clayCoral, clayYellow, clayTeal, ctaGradTop, practiceAccent)

fun confettiField(count: Int = 28, seed: Int = 1907): List<ConfettiPiece> {
	val rnd = Random(seed)
	return List(count) { i ->
		ConfettiPiece(
			// An even spread around the whole circle, plus a little jitter.
			angle = ((i * 360f / count - 90f + rnd.nextFloat() * 26f - 13f) * PI / 180f).toFloat(),
			speed = 0.30f + rnd.nextFloat() * 0.42f,
			gravity = 0.34f + rnd.nextFloat() * 0.30f,
			spin = (1.2f + rnd.nextFloat() * 2.6f) * (if (rnd.nextBoolean()) 1f else -1f),
			sway = 1.4f + rnd.nextFloat() * 2.6f,
			delay = rnd.nextFloat() * 0.55f,
			halfW = 0.30f + rnd.nextFloat() * 0.22f,
			halfH = 0.45f + rnd.nextFloat() * 0.35f,
			round = rnd.nextFloat() < 0.28f,
			color = ConfettiColors[rnd.nextInt(ConfettiColors.size)],
		)
	}
}

// [scratch] is reused across every draw call and every particle instead of allocating a fresh
// Path per piece per frame.
fun DrawScope.drawConfetti(pieces: List<ConfettiPiece>, t: Float, start: Float, origin: Offset, scratch: Path) {
	val u = size.minDimension
	val pu = u * 0.012f
	for (p in pieces) {
		// Progress 0..1 after the piece's delay; t - start = 0.5 with delay 0.2 gives k ≈ 0.19.
		// Pieces outside that range are skipped.
		val k = (t - start - p.delay) / ConfettiLife
		if (k <= 0f || k >= 1f) continue
		val inv = 1f - k
		// Ease-out: at k = 0.5 the piece has covered 75% of its full distance.
		val dist = p.speed * u * (1f - inv * inv)
		val rx = origin.x + cos(p.angle) * dist + sin(p.sway * k * 6f) * u * 0.018f
		val ry = origin.y + sin(p.angle) * dist + p.gravity * u * (k * k)
		// Fades in over the first sixth of life, then out quadratically toward k = 1.
		val alpha = clamp01(k * 6f) * (1f - k * k)
		if (p.round) {
			drawCircle(p.color, pu * 0.5f, Offset(rx, ry), alpha)
		} else {
			val ang = p.spin * k * 2f * PI.toFloat()
			val c = cos(ang.toDouble()).toFloat()
			val s = sin(ang.toDouble()).toFloat()
			val hw = p.halfW * pu
			val hh = p.halfH * pu
			// The shared path must be cleared, or each piece would append to the previous one.
			scratch.reset()
			scratch.moveTo(rx + (-hw * c - -hh * s), ry + (-hw * s + -hh * c))
			scratch.lineTo(rx + (hw * c - -hh * s), ry + (hw * s + -hh * c))
			scratch.lineTo(rx + (hw * c - hh * s), ry + (hw * s + hh * c))
			scratch.lineTo(rx + (-hw * c - hh * s), ry + (-hw * s + hh * c))
			scratch.close()
			drawPath(scratch, p.color, alpha)
		}
	}
}
