/*
 * Renders a list of pre-parsed answer blocks as a Compose column: paragraphs and headings become
 * styled text, bullet and numbered lists become rows, and code blocks sit in a pressed box. Every
 * list row goes through ListRow, which, when animation is on, fades and lifts each row in with a
 * delay that grows with its index. Inline formatting comes from spans(), which turns each Span's
 * bold, italic and code flags into one styled AnnotatedString. The text styles and timing
 * constants above are shared by all three functions.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.chat.AnswerBlock
import com.gardetia.munja.core.chat.Span
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.textInk

/** Staggered fade-in timing for list rows. */
private const val StaggerStepMillis = 180
/**
 * The first row waits this long; row i starts at 350 + 180·i ms, so row 2 starts at 710 ms and,
 * fading for 400 ms, finishes at 1110 ms.
 */
private const val StaggerDelayMillis = 350
private const val StaggerFadeMillis = 400
/**
 * Rows start this far below their resting place and slide up to zero offset as they fade in.
 */
private val StaggerRise = 10.dp

val ReplyBodyStyle = TextStyle(
    color = textInk, fontSize = 15.5.sp, fontFamily = inter, lineHeight = 24.8.sp,
)
private val ListItemStyle = TextStyle(
    color = textInk, fontSize = 15.sp, fontFamily = inter, lineHeight = 23.sp,
)
private val HeadingStyle = TextStyle(
    color = textInk, fontSize = 17.sp, fontWeight = FontWeight.Bold,
    fontFamily = baloo, lineHeight = 23.sp,
)
private val CodeStyle = TextStyle(
    color = textInk, fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp,
)
private val BulletDot = Color(0xFF7C9AFF)
private val EaseOutQuad = CubicBezierEasing(0.5f, 1f, 0.89f, 1f)

/**
 * Renders pre-parsed answer blocks ([animated] staggers list rows in).
 */
@Composable
fun AnswerBlocks(
    blocks: List<AnswerBlock>,
    modifier: Modifier = Modifier,
    animated: Boolean = false,
) {
    // Blocks are separated by 12dp, while rows inside a list use a tighter 8dp.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (block in blocks) {
            // Headings and list items pass accentBold = false so their bold runs keep the ink
            // colour; only paragraphs take the default accent colour for bold text.
            when (block) {
                is AnswerBlock.Paragraph -> Text(spans(block.spans), style = ReplyBodyStyle)
                is AnswerBlock.Heading -> Text(
                    text = spans(block.spans, accentBold = false),
                    modifier = Modifier.padding(top = 4.dp),
                    style = HeadingStyle,
                )
                is AnswerBlock.BulletList -> Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The index goes to ListRow so each later row in this list starts its fade one
                    // step later.
                    block.items.forEachIndexed { i, item ->
                        ListRow(animated, i) {
                            // The 7dp top padding lowers the 8dp dot so its centre sits at 11dp,
                            // close to the middle of the first 23sp line.
                            Box(
                                Modifier
                                    .padding(top = 7.dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(BulletDot),
                            )
                            // weight(1f) gives the text all width left after the dot, so long
                            // items wrap instead of pushing the row wider.
                            Text(spans(item, accentBold = false), Modifier.weight(1f), style = ListItemStyle)
                        }
                    }
                }
                is AnswerBlock.NumberedList -> Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    block.items.forEachIndexed { i, item ->
                        ListRow(animated, i) {
                            // Numbers come from the item's position and restart at 1 for each
                            // list.
                            Text("${i + 1}.", color = chatAccent, fontWeight = FontWeight.Bold, style = ListItemStyle)
                            Text(spans(item, accentBold = false), Modifier.weight(1f), style = ListItemStyle)
                        }
                    }
                }
                is AnswerBlock.CodeBlock -> Box(
                    Modifier
                        .fillMaxWidth()
                        .clayPressed(inputFill, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(block.code, style = CodeStyle) }
            }
        }
    }
}

/** A list row, staggered in when [animated]. */
@Composable
private fun ListRow(
    animated: Boolean,
    index: Int,
    content: @Composable RowScope.() -> Unit,
) {
    // Without animation, no Animatable is created and the row is drawn fully visible with no
    // offset.
    val progress = if (animated) remember { Animatable(0f) } else null
    if (progress != null) {
        // Keyed on Unit, the effect starts once when the row enters composition; later
        // recompositions do not restart it.
        LaunchedEffect(Unit) {
            // Each row's animation starts after its own delay and runs independently, so rows
            // finish in index order.
            progress.animateTo(1f, tween(StaggerFadeMillis, StaggerDelayMillis + index * StaggerStepMillis, EaseOutQuad))
        }
    }
    val rowModifier = if (progress != null) {
        // progress is read inside the graphicsLayer block, so each animation frame updates only
        // the layer. At progress 0.5 the row is half transparent and 5dp low.
        Modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * StaggerRise.toPx()
        }
    } else {
        Modifier
    }
    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

// Bold spans take the accent colour when [accentBold]; code spans are monospace.
private fun spans(spans: List<Span>, accentBold: Boolean = true): AnnotatedString = buildAnnotatedString {
    // Each span is appended in order under its own style; null font weight or family and
    // Color.Unspecified fall back to the TextStyle the caller gives to Text.
    spans.forEach { span ->
        withStyle(
            SpanStyle(
                color = if (span.bold && accentBold) chatAccent else Color.Unspecified,
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else FontStyle.Normal,
                fontFamily = if (span.code) FontFamily.Monospace else null,
            ),
        ) { append(span.text) }
    }
}
