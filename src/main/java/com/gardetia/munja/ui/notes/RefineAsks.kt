package com.gardetia.munja.ui.notes

/**
 * One-tap refinement labels and the instructions they stand for, so a tap
 * is a complete instruction with zero typing.
 */
object RefineAsks {
    const val SIMPLER = "Simpler language"
    const val SHORTER = "Make it shorter"
    const val EXAMPLE = "Add a real-life example"
    /**
     * The label is shown as is; MARATHI_INSTRUCTION is the text that carries the request.
     */
    const val MARATHI = "मराठी version"
    const val MARATHI_INSTRUCTION =
        "Rewrite the whole set in Marathi, in Devanagari, keeping English technical terms in brackets."
    const val DIAGRAM = "Add a labelled diagram"

    /**
     * Follow-up prompt asking which subject the diagram should show.
     */
    const val DIAGRAM_QUESTION = "Of what?"

    /**
     * An easier grade for a note written *at* [grade]. Two classes down,
     * floored at Class 1 — rewriting "for Class 11" asks for Class 9.
     */
    fun simplerFor(grade: Int): String = "Simpler for Class ${easierGrade(grade)}"

    fun simplerInstruction(grade: Int): String =
        "Rewrite it in simpler language, pitched at a Class ${easierGrade(grade)} reader."

    /**
     * Grades 1 and 2 both map to Class 1, so the label never asks for a Class 0 or below.
     */
    private fun easierGrade(grade: Int) = (grade - 2).coerceAtLeast(1)

    fun diagramOf(subject: String) = "Add a labelled diagram of ${subject.lowercase()}"
}
