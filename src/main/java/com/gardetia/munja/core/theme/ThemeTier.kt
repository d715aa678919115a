/*
 * Names the two theme tiers that GradeTheme.tierFor chooses between by grade.
 */
package com.gardetia.munja.core.theme

enum class ThemeTier { Junior, Senior }
