package com.gardetia.munja.ui.theme

import androidx.compose.ui.graphics.Color

// Munja — Clay Desk flat color table.
//
// Light color scheme only.

// ── Neutrals: page, cards, ink ─────────────────────────────────────────────
val canvas = Color(0xFFF1EAFE)      // page background
val outer = Color(0xFFE6DDF9)       // outer canvas
val surfaceWhite = Color(0xFFFFFFFF)
val textInk = Color(0xFF33296B)     // primary text
val muted = Color(0xFF8A80B8)       // muted text / secondary labels
val labelMuted = Color(0xFF7B72A8)  // eyebrow / ghost labels
val faint = Color(0xFFA99FD1)       // disabled / faint text
val borderWarm = Color(0xFFEDE6FC)  // outline
val borderCool = Color(0xFFE2D9F8)  // hairlines

// ── Brand (violet) ─────────────────────────────────────────────────────────
val brand = Color(0xFF6C5CE7)
val brandTint = Color(0xFFE5E0FF)     // brand tint bg
val brandDisplay = Color(0xFF5A47D6)  // display accent

// ── Fills ──────────────────────────────────────────────────────────────────
val inputFill = Color(0xFFF3EEFF)     // inputs, trough
val chipLavender = Color(0xFFE4DBFA)
val owlDisc = Color(0xFFDCD0FF)       // owl avatar disc

// ── Gradient stops ─────────────────────────────────────────────────────────
val clayShade = Color(0xFF7C62DC)          // shadow / shade stops
/**
 * The shades in this group are much darker than their gradients, for example ctaGradShade under
 * ctaGradTop and ctaGradBottom, so they read as depth beneath a lighter body.
 */
val ctaGradTop = Color(0xFF8375F0)         // primary CTA: top
val ctaGradBottom = Color(0xFF6555E0)      // primary CTA: bottom
val ctaGradShade = Color(0xFF3826AA)       // primary shadow shade
val bubbleGradTop = Color(0xFF5F7EF8)      // my chat bubble: top
val bubbleGradBottom = Color(0xFF4C6EF5)   // my chat bubble: bottom
val bubbleGradShade = Color(0xFF1B3AA8)    // my bubble shade
val avatarGradStart = Color(0xFFFF6B81)    // avatar: start
val avatarGradEnd = Color(0xFFFCC419)      // avatar: end
val avatarGradShade = Color(0xFFA01E37)    // avatar shade
val practiceGradShade = Color(0xFF075E6B)  // practice orb shade

// ── App accent: Practice & Learn (teal) ────────────────────────────────────
val practiceAccent = Color(0xFF28B7C7)
val practiceInk = Color(0xFF0B7C8A)
val practiceTint = Color(0xFFDBF4F7)

// ── App accent: Brain Hub (violet) ─────────────────────────────────────────
val hubAccent = Color(0xFF7950F2)
val hubInk = Color(0xFF6B3FE4)
val hubTint = Color(0xFFE5DBFF)

// ── App accent: Reels (pink) ───────────────────────────────────────────────
val reelsAccent = Color(0xFFFF6B81)
val reelsTint = Color(0xFFFFE3E3)

// ── App accent: Feed (teal) ────────────────────────────────────────────────
val feedAccent = Color(0xFF28B7C7)
/**
 * Same value as practiceInk. Feed and Practice ink stay identical only while both are kept in
 * step.
 */
val feedInk = Color(0xFF0B7C8A)
/**
 * Same value as practiceTint.
 */
val feedTint = Color(0xFFDBF4F7)

// ── App accent: Chat (blue) ────────────────────────────────────────────────
val chatAccent = Color(0xFF4C6EF5)
val chatInk = Color(0xFF3B5BDB)
val chatTint = Color(0xFFDEE6FF)

// ── Stats callout tones used across apps ───────────────────────────────────
val success = Color(0xFF51CF66)
val successInk = Color(0xFF2B8A3E)
val alert = Color(0xFFE03E5E)   // error color
val star = Color(0xFFFFD43B)
val flash = Color(0xFFFCC419)   // xp/flash tone (yellow)
val flashInk = Color(0xFF946200)
val flashTint = Color(0xFFFFF7D9)

/**
 * Same teal as practiceAccent and feedAccent, but declared separately, so editing those two leaves
 * this one unchanged.
 */
val munjaTeal = Color(0xFF28B7C7)

// ── Module category colors ─────────────────────────────────────────────────
val catStructure = Color(0xFF2E5E8C)  // deep blue
val catCause = Color(0xFF1E7A6B)      // teal green
val catEvent = Color(0xFFC2563B)      // rust
val catIdea = Color(0xFF7B5EA7)       // purple
val catOutcome = Color(0xFFB58A2E)    // ochre
val catPerson = Color(0xFFA23B5E)     // plum

// ── Coral — clay-depth accent ──────────────────────────────────────────────
val clayCoral = Color(0xFFFF7D91)     // gradient mid stop
val clayCoralDeep = Color(0xFFFF5C77) // gradient bottom / hard edge
val clayCoralShade = Color(0xFFAD203E)// shadow under coral

// ── Additional clay colors ─────────────────────────────────────────────────
val clayYellow = avatarGradEnd        // yellow mid stop
val clayYellowShade = Color(0xFF926000)// shadow under yellow
val clayTeal = Color(0xFF35C3D2)      // teal mid stop
val clayTealShade = Color(0xFF0B5A66) // shadow under teal

// ── Notes & Links (blue) ────────────────────────────────────────────────────
val notesAccent = Color(0xFF4DABF7)
val notesInk = Color(0xFF1577B5)
val notesTint = Color(0xFFE3F2FF)
val notesGradShade = Color(0xFF0E5E8F) // depth shadow

// ── MindSwipe (green) ───────────────────────────────────────────────────────
val mindAccent = Color(0xFF20C997)
val mindInk = Color(0xFF128062)
val mindTint = Color(0xFFE0F8EF)
