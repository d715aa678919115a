/*
 * Renders the mind-map feature as one Compose screen that switches on the view model's status: a
 * topic entry form, a loading spinner, message screens for out-of-scope or failed requests, and
 * the interactive map once it is ready. The map view lays the map out once per map value. It then
 * draws connector lines on a canvas beneath the node content, inside a fixed-size box that is
 * scaled by a fit factor times the user's zoom and shifted by the pan state. Gestures and toolbar
 * buttons only call view-model methods, and the screen redraws from the state it collects. The
 * selection sets the node outlines and opens a side panel that reads labels and details from the
 * map by index.
 */
package com.gardetia.munja.ui.mindmap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.mindmap.MindmapLayout
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.BRANCH_HH
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.BRANCH_HW
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CENTRAL_HH
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CENTRAL_HW
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CX
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CY
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.LEAF_HH
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.LEAF_HW
import com.gardetia.munja.core.mindmap.MindmapState
import com.gardetia.munja.core.mindmap.MindmapStatus
import com.gardetia.munja.core.mindmap.NodePos
import com.gardetia.munja.core.mindmap.PositionedBranch
import com.gardetia.munja.core.mindmap.PositionedLeaf
import com.gardetia.munja.core.mindmap.Selection
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.mindAccent
import com.gardetia.munja.ui.theme.mindInk
import com.gardetia.munja.ui.theme.mindTint
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.max
import kotlin.math.roundToInt

/** The mind-map screen: a topic to map, then the radial map to explore, over [MindmapViewModel]. */
@Composable
fun MindmapScreen(vm: MindmapViewModel) {
    // collectAsState recomposes this screen on every new state, and each branch below reads from
    // this one snapshot.
    val state by vm.state.collectAsState()
    Box(Modifier.fillMaxSize().background(canvas)) {
        when (val status = state.status) {
            MindmapStatus.Input -> TopicInput(state.topic, vm)
            MindmapStatus.Loading -> Centered {
                CircularProgressIndicator(color = mindAccent)
                Text("Mapping ${state.topic}…", color = muted, fontSize = 16.sp, fontFamily = inter)
            }
            is MindmapStatus.OutOfScope -> Centered {
                Message(status.message)
                Pill("Try another topic") { vm.backToInput() }
            }
            is MindmapStatus.Error -> Centered {
                Message(status.message)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Pill("Try again") { vm.retry() }
                    Pill("Back", filled = false) { vm.backToInput() }
                }
            }
            // A Ready status with a null map draws nothing but the canvas background.
            MindmapStatus.Ready -> state.map?.let { MapView(it, state, vm) }
        }
    }
}

@Composable
private fun TopicInput(topic: String, vm: MindmapViewModel) {
    Centered {
        Text("Mind maps", color = textInk, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Text("Type a topic and Munja maps it out.", color = muted, fontSize = 15.sp, fontFamily = inter)
        // The field shows the topic held in state and sends each keystroke to the view model, so
        // typed text only appears once the state carries it back.
        BasicTextField(
            value = topic,
            onValueChange = vm::onTopicChanged,
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().clayPressed(mindTint).padding(horizontal = 22.dp, vertical = 18.dp),
            textStyle = TextStyle(color = textInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter),
            singleLine = true,
            cursorBrush = SolidColor(mindAccent),
        )
        // Generates from the topic as currently shown; no other input is read.
        Pill("Make my map") { vm.generate(topic) }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every centred screen (input, loading and messages) shows the mascot above its own
        // content.
        MunjaMascot(size = 72.dp)
        content()
    }
}

@Composable
private fun Message(text: String) {
    // Width is capped at 420 dp so long messages wrap into a centred block.
    Text(text, color = textInk, fontSize = 16.sp, fontFamily = inter, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 420.dp))
}

@Composable
private fun Pill(label: String, filled: Boolean = true, onClick: () -> Unit) {
    Text(
        label,
        color = if (filled) Color.White else mindInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
        modifier = Modifier.clip(CircleShape).background(if (filled) mindAccent else mindTint).mjTap(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
    )
}

/** The toolbar, the map fitted to the space left (then zoomed and panned), and the detail of the selected node. */
@Composable
private fun MapView(map: MindMap, state: MindmapState, vm: MindmapViewModel) {
    // Keyed on map, so the layout is recomputed only when a new map arrives and not on zoom, pan,
    // selection or collapse changes. The extent follows the layout.
    val layout = remember(map) { MindmapLayoutEngine.layout(map) }
    val extent = remember(layout) { MindmapLayoutEngine.contentExtent(layout) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Pill("New map") { vm.reset() }
            Pill("Expand all", filled = false) { vm.expandAll() }
            Pill("Collapse all", filled = false) { vm.collapseAll() }
            // Each step divides or multiplies by 1.25, e.g. 100% → 125% → 156.25%. Any limit on
            // the range is left to zoomTo.
            Pill("Zoom out", filled = false) { vm.zoomTo(state.zoom / 1.25f) }
            // A zoom of 0.8 displays as "80%".
            Text("${(state.zoom * 100).roundToInt()}%", color = muted, fontSize = 14.sp, fontFamily = inter)
            Pill("Zoom in", filled = false) { vm.zoomTo(state.zoom * 1.25f) }
            Pill("Reset view", filled = false) { vm.resetView() }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxHeight().clipToBounds().pointerInput(vm) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        vm.panBy(pan.x, pan.y)
                        // Reads vm.state.value rather than the composed state, because this
                        // handler outlives recompositions and would otherwise hold an old zoom. A
                        // pinch multiplies the current zoom by the gesture's factor, and the pan
                        // is applied on every event, even mid-pinch.
                        if (zoom != 1f) vm.zoomTo(vm.state.value.zoom * zoom)
                    }
                },
                contentAlignment = Alignment.Center,
            ) {
                // Zoom 1 shows the whole map: the reach from the centre, each way, fitted into half the space.
                val fit = minOf(maxWidth.value / (2 * max(extent.left, extent.right)), maxHeight.value / (2 * max(extent.up, extent.down)), 1f)
                Box(
                    Modifier.requiredSize((2 * CX).dp, (2 * CY).dp).graphicsLayer {
                        scaleX = fit * state.zoom
                        scaleY = fit * state.zoom
                        translationX = state.panX
                        translationY = state.panY
                    },
                ) {
                    // Connectors are drawn first so the lines sit beneath the nodes.
                    Connectors(layout, state.collapsed)
                    RadialMapContent(map, state.selected, vm, layout, state.collapsed)
                }
            }
            // The detail panel takes its own width beside the weighted map, so while something is
            // selected the map area narrows and the fit shrinks.
            state.selected?.let { Detail(map, it) }
        }
    }
}

@Composable
private fun Connectors(layout: MindmapLayout, collapsed: Set<Int>) {
    Canvas(Modifier.fillMaxSize()) {
        // Layout positions are in dp and are converted to canvas pixels here.
        fun at(p: NodePos) = Offset(p.x.dp.toPx(), p.y.dp.toPx())
        layout.branches.forEach { b ->
            val colour = categoryColor(b.branch.category)
            // The centre-to-branch line is always drawn. Leaf lines are thinner, at 60% alpha, and
            // are skipped when the branch index is in the collapsed set.
            drawLine(colour, at(layout.center), at(b.pos), strokeWidth = 4.dp.toPx())
            if (b.index !in collapsed) b.leaves.forEach { drawLine(colour.copy(alpha = 0.6f), at(b.pos), at(it.pos), strokeWidth = 2.dp.toPx()) }
        }
    }
}

/** A node's box on the layout canvas, centred on [pos]. */
private fun Modifier.node(pos: NodePos, hw: Float, hh: Float) =
    offset((pos.x - hw).dp, (pos.y - hh).dp).size((2 * hw).dp, (2 * hh).dp)

@Composable
internal fun CentralNode(map: MindMap, selected: Selection?, vm: MindmapViewModel) {
    // The central node is placed at (CX, CY). Its rim alpha is 0, so the rim stays hidden unless
    // the centre is selected.
    Column(
        Modifier.node(NodePos(CX, CY), CENTRAL_HW, CENTRAL_HH)
            .clayCard(RoundedCornerShape(30.dp), fill = mindAccent, rim = mindInk, rimAlpha = if (selected == Selection.Center) 1f else 0f)
            .mjTap { vm.select(Selection.Center) }
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The topic is cut at two lines with an ellipsis. A subtitle line appears only when the
        // subtitle is non-null.
        Text(map.topic, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = baloo,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        map.subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = inter, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
internal fun BranchNode(branch: PositionedBranch, collapsed: Boolean, selected: Selection?, vm: MindmapViewModel) {
    val colour = categoryColor(branch.branch.category)
    Row(
        Modifier.node(branch.pos, BRANCH_HW, BRANCH_HH).clip(RoundedCornerShape(20.dp)).background(colour)
            .then(if (selected == Selection.BranchSel(branch.index)) Modifier.border(3.dp, textInk, RoundedCornerShape(20.dp)) else Modifier)
            .mjTap { vm.select(Selection.BranchSel(branch.index)) }
            .padding(start = 14.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(branch.branch.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // A collapsed branch shows how many leaves it hides.
        Text(
            if (collapsed) "+${branch.leaves.size}" else "−",
            color = colour, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = inter, textAlign = TextAlign.Center,
            modifier = Modifier.clip(CircleShape).background(surfaceWhite)
                .semantics { contentDescription = (if (collapsed) "Expand " else "Collapse ") + branch.branch.label }
                .mjTap { vm.toggleCollapse(branch.index) }.width(30.dp).padding(vertical = 5.dp),
        )
    }
}

@Composable
internal fun LeafNode(branch: PositionedBranch, leaf: PositionedLeaf, selected: Selection?, vm: MindmapViewModel) {
    val colour = categoryColor(branch.branch.category)
    val shape = RoundedCornerShape(16.dp)
    Box(
        Modifier.node(leaf.pos, LEAF_HW, LEAF_HH).clip(shape).background(leafFill(colour))
            .border(if (selected == Selection.LeafSel(branch.index, leaf.leafIndex)) 3.dp else 1.dp, colour, shape)
            .mjTap { vm.select(Selection.LeafSel(branch.index, leaf.leafIndex)) }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(leaf.leaf.label, color = textInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The selected node's label and detail. */
@Composable
private fun Detail(map: MindMap, selection: Selection) {
    // Labels and details are looked up by index in the current map, so the selection's indices
    // must lie within map.branches and that branch's leaves, or the list lookup throws. The centre
    // uses the subtitle as its detail.
    val (title, detail, colour) = when (selection) {
        Selection.Center -> Triple(map.topic, map.subtitle, mindAccent)
        is Selection.BranchSel -> map.branches[selection.branchIndex].let { Triple(it.label, it.detail, categoryColor(it.category)) }
        is Selection.LeafSel -> map.branches[selection.branchIndex].let { b ->
            b.leaves[selection.leafIndex].let { Triple(it.label, it.detail, categoryColor(b.category)) }
        }
    }
    Column(
        Modifier.width(260.dp).padding(end = 20.dp, bottom = 20.dp).clayCard(RoundedCornerShape(22.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A short colour bar ties the panel to the node's branch colour, or to the accent colour
        // for the centre.
        Box(Modifier.size(28.dp, 6.dp).clip(CircleShape).background(colour))
        Text(title, color = textInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        // A null detail shows placeholder text in the fainter colour.
        Text(detail ?: "No more to say about this one yet.", color = if (detail != null) muted else faint, fontSize = 14.sp, fontFamily = inter)
    }
}
