/*
 * Pairs each note block kind with the string used for it on the wire.
 */
package com.gardetia.munja.core.notes

enum class NoteBlockType(
    val wire: String,
) {
    KeyIdea("keyIdea"),
    Paragraph("paragraph"),
    LabelledFigure("labelledFigure"),
    ProcessFlow("processFlow"),
    EquationBand("equationBand"),
    ComparisonCards("comparisonCards"),
    Callout("callout"),
    RecapTicks("recapTicks"),
    Questions("questions"),
    ;

    companion object {
        /**
         * Trims the input but keeps case, so " keyIdea " matches while "KeyIdea" or null gives
         * null.
         */
        fun fromWire(value: String?): NoteBlockType? = entries.firstOrNull { it.wire == value?.trim() }
    }
}
