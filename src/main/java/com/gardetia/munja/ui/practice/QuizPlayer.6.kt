/*
 * Renders the practice quiz's "Check" button as a single rounded row whose whole look dims when it
 * is disabled, with press handling passed to the shared mjSquish modifier.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayPracticeCta

// It draws the check-answer button, whose opacity follows the enabled state.
@Composable
private fun CheckCta(enabled: Boolean, onClick: () -> Unit) {
    // Corner radius 31.dp is half of the 62.dp height, so the ends are full semicircles. The alpha
    // layer comes before the clay background, so a disabled button fades its surface and label
    // together. Width is the label plus 48.dp on each side.
    Row(
        Modifier
            .mjSquish(enabled, onClick)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .clayPracticeCta(RoundedCornerShape(31.dp), 16.dp)
            .height(62.dp)
            .padding(horizontal = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label sits inside the faded layer, so at 0.45 alpha it dims along with the
        // background.
        Text("Check", color = Color.White, fontSize = 21.sp, fontFamily = baloo, fontWeight = FontWeight.Bold)
    }
}
