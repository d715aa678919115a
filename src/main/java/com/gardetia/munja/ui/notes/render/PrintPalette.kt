package com.gardetia.munja.ui.notes.render

import com.gardetia.munja.core.notes.CalloutVariant

/**
 * Toolkit print palette.
 *
 * The notes pages print on plain white. These are ARGB constants as plain Int colors,
 * with no Compose dependency.
 */
object PrintPalette {
    /**
     * PAPER and NODE_BG are both white but kept separate, so node fills can change without
     * touching the page background.
     */
    const val PAPER = 0xFFFFFFFF.toInt()        // page background - white
    const val INK = 0xFF2B2B33.toInt()          // strong print/art/rules
    const val BODY_INK = 0xFF3D3D46.toInt()     // body copy
    const val MUTED_INK = 0xFF66717A.toInt()    // supporting text
    const val HEADING = 0xFF1577B5.toInt()      // page heading - blue
    const val ON_HEADING = 0xFFFFFFFF.toInt()   // white text/icons on the heading
    const val HAIRLINE = 0xFFDCE6EC.toInt()     // quiet dividers, card strokes

    const val NODE_BG = 0xFFFFFFFF.toInt()      // timeline node fill

    const val SOFT_BG = 0xFFF7FAFC.toInt()      // soft strip background
    const val KEY_BG = 0xFFE3F2FF.toInt()       // key-cue strip - soft blue
    const val KEY_INK = 0xFF244A62.toInt()      // its text

    const val TICK_BG = 0xFFDDF7E2.toInt()      // tick card - soft green
    const val TICK_INK = 0xFF2B8A3E.toInt()     // its text

    const val RECAP_BG = 0xFFF5FAFD.toInt()     // recap strip

    const val FIG_STROKE = 0xFF5E8C4A.toInt()   // toolkit line-art stroke
    const val FIG_CARD_BG = 0xFFF5FBF6.toInt()  // pale card panel fills
    const val FIG_ART = 0xFFE1F0D4.toInt()      // soft structural art fills
    const val FIG_ART_DEEP = 0xFFC5E0AF.toInt() // emphasized structural art
    /**
     * Alpha 0x1A is about 10% opacity, so the ring tints whatever lies beneath it rather than
     * covering it.
     */
    const val EQ_RING = 0x1A1577B5.toInt()      // equation accent ring - translucent heading blue

    const val REMEMBER_BG = 0xFFFFE5E9.toInt()  // "Remember" callout
    const val REMEMBER_INK = 0xFF9C2940.toInt()
    const val TRY_AT_HOME_BG = 0xFFE0F8F7.toInt() // "Try at home" callout
    const val TRY_AT_HOME_INK = 0xFF146E73.toInt()
    const val LOOK_CLOSELY_BG = 0xFFFFF6DC.toInt() // "Look closely" callout
    const val LOOK_CLOSELY_INK = 0xFF735A00.toInt()

    // Callout title underline / accent line.
    const val CALLOUT_LINE = 0xFF9AA7B0.toInt()

    const val FOOTER_INK = 0xFF8A8A91.toInt()   // page-foot text

    /**
     * The when covers every variant with no else branch, so adding a CalloutVariant fails to
     * compile until it gets a background here.
     */
    fun calloutBg(variant: CalloutVariant): Int = when (variant) {
        CalloutVariant.Remember -> REMEMBER_BG
        CalloutVariant.TryAtHome -> TRY_AT_HOME_BG
        CalloutVariant.LookClosely -> LOOK_CLOSELY_BG
    }

    /**
     * Must stay paired with calloutBg so each variant's ink sits on its own background.
     */
    fun calloutInk(variant: CalloutVariant): Int = when (variant) {
        CalloutVariant.Remember -> REMEMBER_INK
        CalloutVariant.TryAtHome -> TRY_AT_HOME_INK
        CalloutVariant.LookClosely -> LOOK_CLOSELY_INK
    }
}
