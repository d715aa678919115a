/*
 * Defines the slide kit's colours as packed ARGB ints and maps each SlideAct to its colours and
 * label. The constants are grouped into leaf greens, warm neutrals, one ink-and-tint pair per act,
 * board and scenery colours, and paper-slide colours. SLIDE_COLOURS and PAPER_COLOURS list the
 * colours each kind of slide may use. actInk, actTint and actName each use a when that covers
 * every SlideAct, so adding an act means updating all three.
 */
package com.gardetia.munja.ui.slides.render

import com.gardetia.munja.core.slides.SlideAct

/**
 * The slide kit's colours.
 */
object SlidePalette {
    /**
     * Each literal is a Long with the alpha byte 0xFF; toInt() keeps the low 32 bits, so the
     * stored Int is negative but holds the same ARGB bits.
     */
    const val LEAF = 0xFF2F8F4E.toInt()
    const val LEAF_MID = 0xFF57AD68.toInt()
    const val LEAF_SOFT = 0xFFBEE5C0.toInt()
    const val LEAF_PALE = 0xFFD6F0D7.toInt()
    const val LEAF_TINT = 0xFFE7F8EA.toInt()
    const val LEAF_LINE = 0xFF8BC991.toInt()

    const val INK = 0xFF241F1A.toInt()
    const val QUIET = 0xFF6B6560.toInt()
    const val RULE = 0xFFE4DCCB.toInt()
    const val WARM_GROUND = 0xFFFFF6E8.toInt()

    /**
     * Each act has two colours: a strong ink for marks and text, then a pale tint of the same hue
     * for fills behind it.
     */
    const val TEACH = 0xFF4DABF7.toInt()
    const val TEACH_TINT = 0xFFE3F2FF.toInt()
    const val TRY = 0xFF35C3D2.toInt()
    const val TRY_TINT = 0xFFE3FAFC.toInt()
    const val CHECK = 0xFFFF7D91.toInt()
    const val CHECK_TINT = 0xFFFFEBEF.toInt()
    const val HOOK = 0xFFF08C00.toInt()
    const val HOOK_TINT = 0xFFFFF0DC.toInt()
    const val WRAP = 0xFF51CF66.toInt()
    /**
     * WRAP_TINT has the same value as LEAF_TINT, so the Wrap act's fill matches the lightest leaf
     * green.
     */
    const val WRAP_TINT = 0xFFE7F8EA.toInt()

    const val BOARD = 0xFF28483A.toInt()
    const val EARTH = 0xFFB8793E.toInt()
    const val EARTH_DEEP = 0xFF8B5D34.toInt()
    const val WATER = 0xFF2B7BB9.toInt()
    const val BAND = 0xFFF5EFE3.toInt()
    const val CHALK = 0xFFFFFDF7.toInt()
    const val CHALK_WARM = 0xFFF8E8BC.toInt()
    const val MARK = 0xFFE07C00.toInt()
    const val MARK_TINT = 0xFFFFF1DC.toInt()

    // Paper-slide colours.
    const val PAPER_INK = 0xFF241F1A.toInt()
    /**
     * SHEET is pure white, while PAPER is the slightly warm CHALK, so sheets still stand out
     * against the paper.
     */
    const val SHEET = 0xFFFFFFFF.toInt()
    const val PAPER_FAINT = 0xFF9A938A.toInt()
    const val PAPER_RULE = 0xFFE4DCCB.toInt()
    const val PAPER_QUIET = 0xFF6B6560.toInt()
    const val PAPER_PLATE = 0xFFFFFBF2.toInt()

    /**
     * These are aliases: PAPER follows CHALK, and PAPER_HEAD follows PAPER_INK, so header bands
     * are dark and ON_PAPER_HEAD is the light text on them.
     */
    const val PAPER = CHALK
    const val PAPER_HEAD = PAPER_INK
    const val ON_PAPER_HEAD = 0xFFFFFDF7.toInt()

    /** The colours a slide may use. */
    val SLIDE_COLOURS: List<Int> = listOf(
        CHALK, INK, QUIET, MARK, MARK_TINT, RULE,
        0xFFF5EFE3.toInt(), 0xFFFFF6E8.toInt(),
        LEAF, LEAF_MID, LEAF_SOFT, LEAF_PALE, LEAF_TINT, LEAF_LINE,
        WATER, EARTH, EARTH_DEEP, BOARD, CHALK, CHALK_WARM,
    )

    /** The colours a paper slide may use. */
    val PAPER_COLOURS: List<Int> = listOf(
        SHEET, PAPER_INK, PAPER, PAPER_HEAD, PAPER_QUIET,
        PAPER_FAINT, PAPER_PLATE, PAPER_RULE,
    )

    /**
     * The when has no else branch, so a new SlideAct will not compile until it is given an ink
     * here.
     */
    fun actInk(act: SlideAct): Int = when (act) {
        SlideAct.Hook -> HOOK
        SlideAct.Teach -> TEACH
        SlideAct.Try -> TRY
        SlideAct.Check -> CHECK
        SlideAct.Wrap -> WRAP
    }

    fun actTint(act: SlideAct): Int = when (act) {
        SlideAct.Hook -> HOOK_TINT
        SlideAct.Teach -> TEACH_TINT
        SlideAct.Try -> TRY_TINT
        SlideAct.Check -> CHECK_TINT
        SlideAct.Wrap -> WRAP_TINT
    }

    /** The label of an act, in Marathi or in English. */
    fun actName(act: SlideAct, marathi: Boolean): String = when (act) {
        SlideAct.Hook -> if (marathi) "सुरुवात" else "HOOK"
        SlideAct.Teach -> if (marathi) "शिकवण" else "TEACH"
        // The Try act's English label is two words, longer than the other labels.
        SlideAct.Try -> if (marathi) "एकत्र करूया" else "TRY TOGETHER"
        SlideAct.Check -> if (marathi) "तपासणी" else "CHECK"
        SlideAct.Wrap -> if (marathi) "समारोप" else "WRAP"
    }
}
