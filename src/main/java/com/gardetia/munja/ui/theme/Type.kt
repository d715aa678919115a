/*
 * Declares the app's three font families from bundled font resources, and a Material 3 Typography
 * built from the default type scale in which only the font family of each style changes.
 */
package com.gardetia.munja.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.gardetia.munja.R

// Munja font families, from the bundled res/font files.
val baloo = FontFamily(Font(R.font.baloo2))
/**
 * One variable-font file serves every weight of Inter.
 */
val inter = FontFamily(Font(R.font.inter_variable))
/**
 * Only SemiBold and Bold faces of Poppins are bundled.
 */
val poppins = FontFamily(
    Font(R.font.poppins_semibold, FontWeight.SemiBold),
    Font(R.font.poppins_bold, FontWeight.Bold),
)

// Material's type scale with Baloo for display, headline and title styles and Inter for body and
// label styles.
val munjaTypography = Typography().run {
    // Each copy keeps the default style's size, weight, line height and spacing and swaps only the
    // family.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = baloo),
        displayMedium = displayMedium.copy(fontFamily = baloo),
        displaySmall = displaySmall.copy(fontFamily = baloo),
        headlineLarge = headlineLarge.copy(fontFamily = baloo),
        headlineMedium = headlineMedium.copy(fontFamily = baloo),
        headlineSmall = headlineSmall.copy(fontFamily = baloo),
        titleLarge = titleLarge.copy(fontFamily = baloo),
        titleMedium = titleMedium.copy(fontFamily = baloo),
        titleSmall = titleSmall.copy(fontFamily = baloo),
        bodyLarge = bodyLarge.copy(fontFamily = inter),
        bodyMedium = bodyMedium.copy(fontFamily = inter),
        bodySmall = bodySmall.copy(fontFamily = inter),
        labelLarge = labelLarge.copy(fontFamily = inter),
        labelMedium = labelMedium.copy(fontFamily = inter),
        labelSmall = labelSmall.copy(fontFamily = inter),
    )
}
