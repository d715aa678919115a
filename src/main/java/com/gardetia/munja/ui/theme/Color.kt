package com.gardetia.munja.ui.theme

import androidx.compose.ui.graphics.Color

// Munja — Clay Desk flat color table.
//
// Light color scheme only.

// ── Neutrals: page, cards, ink ─────────────────────────────────────────────
val Canvas = Color(0xFFF1EAFE)      // page background
val Outer = Color(0xFFE6DDF9)       // outer canvas
val SurfaceWhite = Color(0xFFFFFFFF)
val TextInk = Color(0xFF33296B)     // primary text
val Muted = Color(0xFF8A80B8)       // muted text / secondary labels
val LabelMuted = Color(0xFF7B72A8)  // eyebrow / ghost labels
val Faint = Color(0xFFA99FD1)       // disabled / faint text
val BorderWarm = Color(0xFFEDE6FC)  // outline
val BorderCool = Color(0xFFE2D9F8)  // hairlines

// ── Brand (violet) ─────────────────────────────────────────────────────────
val Brand = Color(0xFF6C5CE7)
val BrandTint = Color(0xFFE5E0FF)     // brand tint bg
val BrandDisplay = Color(0xFF5A47D6)  // display accent

// ── Fills ──────────────────────────────────────────────────────────────────
val InputFill = Color(0xFFF3EEFF)     // inputs, trough
val ChipLavender = Color(0xFFE4DBFA)
val OwlDisc = Color(0xFFDCD0FF)       // owl avatar disc

// ── Gradient stops ─────────────────────────────────────────────────────────
val ClayShade = Color(0xFF7C62DC)          // shadow / shade stops
/**
 * The shades in this group are much darker than their gradients, for example CtaGradShade under
 * CtaGradTop and CtaGradBottom, so they read as depth beneath a lighter body.
 */
val CtaGradTop = Color(0xFF8375F0)         // primary CTA: top
val CtaGradBottom = Color(0xFF6555E0)      // primary CTA: bottom
val CtaGradShade = Color(0xFF3826AA)       // primary shadow shade
val BubbleGradTop = Color(0xFF5F7EF8)      // my chat bubble: top
val BubbleGradBottom = Color(0xFF4C6EF5)   // my chat bubble: bottom
val BubbleGradShade = Color(0xFF1B3AA8)    // my bubble shade
val AvatarGradStart = Color(0xFFFF6B81)    // avatar: start
val AvatarGradEnd = Color(0xFFFCC419)      // avatar: end
val AvatarGradShade = Color(0xFFA01E37)    // avatar shade
val PracticeGradShade = Color(0xFF075E6B)  // practice orb shade

// ── App accent: Practice & Learn (teal) ────────────────────────────────────
val PracticeAccent = Color(0xFF28B7C7)
val PracticeInk = Color(0xFF0B7C8A)
val PracticeTint = Color(0xFFDBF4F7)

// ── App accent: Brain Hub (violet) ─────────────────────────────────────────
val HubAccent = Color(0xFF7950F2)
val HubInk = Color(0xFF6B3FE4)
val HubTint = Color(0xFFE5DBFF)

// ── App accent: Reels (pink) ───────────────────────────────────────────────
val ReelsAccent = Color(0xFFFF6B81)
val ReelsTint = Color(0xFFFFE3E3)

// ── App accent: Feed (teal) ────────────────────────────────────────────────
val FeedAccent = Color(0xFF28B7C7)
/**
 * Same value as PracticeInk. Feed and Practice ink stay identical only while both are kept in
 * step.
 */
val FeedInk = Color(0xFF0B7C8A)
/**
 * Same value as PracticeTint.
 */
val FeedTint = Color(0xFFDBF4F7)

// ── App accent: Chat (blue) ────────────────────────────────────────────────
val ChatAccent = Color(0xFF4C6EF5)
val ChatInk = Color(0xFF3B5BDB)
val ChatTint = Color(0xFFDEE6FF)

// ── Stats callout tones used across apps ───────────────────────────────────
val Success = Color(0xFF51CF66)
val SuccessInk = Color(0xFF2B8A3E)
val Alert = Color(0xFFE03E5E)   // error color
val Star = Color(0xFFFFD43B)
val Flash = Color(0xFFFCC419)   // xp/flash tone (yellow)
val FlashInk = Color(0xFF946200)
val FlashTint = Color(0xFFFFF7D9)

/**
 * Same teal as PracticeAccent and FeedAccent, but declared separately, so editing those two leaves
 * this one unchanged.
 */
val MunjaTeal = Color(0xFF28B7C7)

// ── Module category colors ─────────────────────────────────────────────────
val CatStructure = Color(0xFF2E5E8C)  // deep blue
val CatCause = Color(0xFF1E7A6B)      // teal green
val CatEvent = Color(0xFFC2563B)      // rust
val CatIdea = Color(0xFF7B5EA7)       // purple
val CatOutcome = Color(0xFFB58A2E)    // ochre
val CatPerson = Color(0xFFA23B5E)     // plum

// ── Coral — clay-depth accent ──────────────────────────────────────────────
val ClayCoral = Color(0xFFFF7D91)     // gradient mid stop
val ClayCoralDeep = Color(0xFFFF5C77) // gradient bottom / hard edge
val ClayCoralShade = Color(0xFFAD203E)// shadow under coral

// ── Additional clay colors ─────────────────────────────────────────────────
val ClayYellow = AvatarGradEnd        // yellow mid stop
val ClayYellowShade = Color(0xFF926000)// shadow under yellow
val ClayTeal = Color(0xFF35C3D2)      // teal mid stop
val ClayTealShade = Color(0xFF0B5A66) // shadow under teal

// ── Notes & Links (blue) ────────────────────────────────────────────────────
val NotesAccent = Color(0xFF4DABF7)
val NotesInk = Color(0xFF1577B5)
val NotesTint = Color(0xFFE3F2FF)
val NotesGradShade = Color(0xFF0E5E8F) // depth shadow

// ── MindSwipe (green) ───────────────────────────────────────────────────────
val MindAccent = Color(0xFF20C997)
val MindInk = Color(0xFF128062)
val MindTint = Color(0xFFE0F8EF)
