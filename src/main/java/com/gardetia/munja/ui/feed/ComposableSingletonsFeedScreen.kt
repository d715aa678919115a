/*
 * Holds one composable lambda, built once when the object is first used and then reused. It draws
 * a fixed, centered, padded line of medium-weight text in the feed ink colour and the inter font.
 * Callers run it through its Function2 of Composer and Int.
 */
package com.gardetia.munja.ui.feed

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.theme.feedInk
import com.gardetia.munja.ui.theme.inter

object ComposableSingletonsFeedScreen {
    // Banner shown while the feed is offline.
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1217067230,
        false,
        @Composable {
            // The text reads no parameters or state, so there is nothing in it that could change
            // between recompositions.
            Text(
                modifier = Modifier.padding(10.dp),
                text = "Offline — showing saved cards",
                color = feedInk,
                fontSize = 13.sp,
                fontFamily = inter,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    ) as Function2<Composer, Int, Unit>
}
