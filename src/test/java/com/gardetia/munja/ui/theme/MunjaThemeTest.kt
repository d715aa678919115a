/*
 * Composes two grade tiers side by side in one screen, each inside its own MunjaTheme. It records
 * each tier's shapes and primary colour and the last typography seen, then checks the shared brand
 * colour, the differing medium shapes and the two font families. It also checks that both owl
 * mascot variants render.
 */
package com.gardetia.munja.ui.theme

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import com.gardetia.munja.core.theme.GradeTheme
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.testing.RegisterComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MunjaThemeTest {
    @get:Rule(order = 0) val host = RegisterComposeHost()
    /**
     * Rule order 0 puts the compose host outside the compose rule.
     */
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun eachTierGetsTheMunjaColoursAndFontsWithItsOwnShapesAndTheOwlShows() {
        val shapes = mutableMapOf<Int, Shapes>()
        val colours = mutableMapOf<Int, Color>()
        var typography: Typography? = null
        compose.setContent {
            Column {
                // Grade 7 and grade 12 are mapped to their tiers by GradeTheme.tierFor.
                for (grade in listOf(7, 12)) {
                    MunjaTheme(GradeTheme.tierFor(grade)) {
                        shapes[grade] = MaterialTheme.shapes
                        colours[grade] = MaterialTheme.colorScheme.primary
                        // Each pass overwrites this value, so only grade 12's typography is kept
                        // and checked.
                        typography = MaterialTheme.typography
                        // Both owl variants carry the same content description, so two nodes
                        // match.
                        if (grade == 7) MunjaMascot() else MunjaMascotDisc()
                    }
                }
            }
        }
        compose.onAllNodesWithContentDescription("Munja owl mascot").assertCountEquals(2)
        assertEquals(brand, colours[7])
        assertEquals(brand, colours[12])
        // The tiers differ in their medium shape, while their primary colours are both brand.
        assertNotEquals(shapes[7]!!.medium, shapes[12]!!.medium)
        // brand, baloo and inter are the theme package's own values.
        assertEquals(baloo, typography!!.headlineSmall.fontFamily)
        assertEquals(inter, typography!!.bodyLarge.fontFamily)
    }
}
