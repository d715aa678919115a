/*
 * Keeps one PresentPrefs across recompositions, rooted in the application's files directory.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberPresentPrefs(teacherId: String): PresentPrefs {
    val context = LocalContext.current
    // Changing the teacher id or context builds a new instance with its own directory.
    return remember(context, teacherId) {
        PresentPrefs(context.applicationContext.filesDir, teacherId)
    }
}
