/*
 * Wraps app content in MaterialTheme, mapping the Clay Desk color tokens onto Material 3 roles and
 * choosing a corner-radius set by tier. Colors and munjaTypography stay the same for every tier;
 * only the Shapes object changes with tier.
 */
package com.gardetia.munja.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.theme.ThemeTier

// Munja theme — Clay Desk.
//
// A single light palette for every tier; Senior differs from Junior only in
// its corner radii.

private val MunjaColors = lightColorScheme(
    primary = brand,
    onPrimary = Color.White,
    primaryContainer = brandTint,
    onPrimaryContainer = brand,

    secondary = hubAccent,
    onSecondary = Color.White,
    secondaryContainer = hubTint,
    onSecondaryContainer = hubInk,

    tertiary = practiceAccent,
    onTertiary = Color.White,
    tertiaryContainer = practiceTint,
    onTertiaryContainer = practiceInk,

    background = canvas,
    onBackground = textInk,

    surface = surfaceWhite,
    onSurface = textInk,
    surfaceVariant = inputFill,
    onSurfaceVariant = muted,

    error = alert,
    onError = Color.White,

    outline = borderWarm,
    outlineVariant = borderCool,       // hairline
)

/**
 * Radii grow with each size slot, from 10.dp at extraSmall to 34.dp at extraLarge; SeniorShapes
 * reuses Junior's values one slot lower for medium, large and extraLarge (16, 20, 26).
 */
private val JuniorShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(34.dp),
)

// Senior radii step down from Junior's.
private val SeniorShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(26.dp),
)

@Composable
fun MunjaTheme(
    tier: ThemeTier = ThemeTier.Junior,
    content: @Composable () -> Unit,
) {
    // Only ThemeTier.Senior selects SeniorShapes; Junior, the default, and any other tier get
    // JuniorShapes, so a tier added to ThemeTier shows Junior radii until handled here.
    MaterialTheme(
        colorScheme = MunjaColors,
        shapes = if (tier == ThemeTier.Senior) SeniorShapes else JuniorShapes,
        typography = munjaTypography,
        content = content,
    )
}
