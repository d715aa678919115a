/*
 * Draws the owl mascot drawable at a square size, either alone or centred inside a circular
 * clay-chip disc. The disc sizes its inner owl as a fraction of its own diameter.
 */
package com.gardetia.munja.ui.branding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gardetia.munja.R
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.owlDisc

/**
 * The same size value sets both width and height, and it is appended after the caller's modifier.
 */
@Composable
fun MunjaMascot(modifier: Modifier = Modifier, size: Dp = 96.dp) {
    Image(
        painter = painterResource(id = R.drawable.ic_munja_owl),
        contentDescription = "Munja owl mascot",
        modifier = modifier.size(size),
    )
}

@Composable
fun MunjaMascotDisc(
    modifier: Modifier = Modifier,
    size: Dp = 132.dp,
    color: Color = owlDisc,
    shadowColor: Color = clayShade,
    elevation: Dp = 0.dp,
    scale: Float = 0.7f,
) {
    // The clayChip call uses a circle shape, and the size is applied after it.
    Box(
        modifier =
            modifier
                .clayChip(
                    tint = color,
                    shadeInk = shadowColor,
                    shape = CircleShape,
                    elevation = elevation,
                ).size(size),
        contentAlignment = Alignment.Center,
    ) {
        // With the defaults, the owl is 132 × 0.7 = 92.4 dp, centred in the disc.
        MunjaMascot(size = size * scale)
    }
}
