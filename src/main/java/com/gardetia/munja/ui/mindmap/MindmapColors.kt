package com.gardetia.munja.ui.mindmap

import androidx.compose.ui.graphics.Color
import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.ui.theme.catCause
import com.gardetia.munja.ui.theme.catEvent
import com.gardetia.munja.ui.theme.catIdea
import com.gardetia.munja.ui.theme.catOutcome
import com.gardetia.munja.ui.theme.catPerson
import com.gardetia.munja.ui.theme.catStructure

/** One palette colour per category. */
fun categoryColor(c: Category): Color = when (c) {
    // The when covers every Category with no else branch, so a new category will not compile until
    // it gets a colour.
    Category.STRUCTURE -> catStructure
    Category.PERSON -> catPerson
    Category.EVENT -> catEvent
    Category.CAUSE -> catCause
    Category.OUTCOME -> catOutcome
    Category.IDEA -> catIdea
}

/** Very light, fully opaque fill: 15% of the given colour mixed into white. */
fun leafFill(c: Color): Color = Color(0.85f + 0.15f * c.red, 0.85f + 0.15f * c.green, 0.85f + 0.15f * c.blue, 1f)
