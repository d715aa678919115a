/*
 * Implements NotesCache by converting note sets, plans, pages, blocks and saved-set rows to and
 * from flat serializable classes, stored as JSON under a data directory. Writing keeps everything
 * except older versions: only the last eight are stored. Reading is lenient. An unknown block type
 * or a missing payload drops the block, a page left with no blocks is dropped, and the set's page
 * count is recomputed from the pages that survive. Enums are stored as their wire strings and
 * restored through the matching fromWire.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CalloutVariant
import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteBlockType
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePlan
import com.gardetia.munja.core.notes.NotePlanPage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesCache
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The injected Json instance decodes everything this cache reads, so its configuration decides how
 * stored text is parsed.
 */
class FileNotesCache(
    dataDir: File,
    private val json: Json,
) : NotesCache {

    private fun readIndex(teacherId: String): SIndex? {
        val file = indexFile(teacherId)
        if (!file.exists()) return null
        // Both the file read and the decode sit inside runCatching, so an unreadable or malformed
        // index gives null, the same result as a missing one.
        return runCatching {
            json.decodeFromString(SIndex.serializer(), file.readText())
        }.getOrNull()
    }

    // True only when the index in this directory names this teacher.
    private fun ownsDirectory(teacherId: String): Boolean =
        readIndex(teacherId)?.teacherId == teacherId

    // Rejects anything that could escape the storage directory once it becomes
    // part of a filename.
    private fun isSafeId(id: String): Boolean =
        id.isNotBlank() &&
            id.none { it == '/' || it == '\\' } &&
            !id.contains("..")

    // region conversions

    private fun NoteSet.toS(): SSet = SSet(
        id = id,
        title = title,
        grade = grade,
        subject = subject,
        chapter = chapter,
        topic = topic,
        language = language.wire,
        style = style.wire,
        source = source.wire,
        pages = pages.map { it.toS() },
        versions = versions.takeLast(8)
            .map { SVersion(it.index, it.label, it.createdAtMillis) },
        sharedTo = sharedTo,
        updatedAt = updatedAtMillis,
        plan = plan?.toS(),
    )

    /**
     * Outline entries are stored as block-type wire strings, so a plan can name types that a later
     * reader may not know.
     */
    private fun NotePlan.toS(): SPlan = SPlan(
        title = title,
        subtitle = subtitle,
        grade = grade,
        subject = subject,
        chapter = chapter,
        topic = topic,
        language = language.wire,
        style = style.wire,
        pageCount = pageCount,
        pages = pages.map { page ->
            SPlanPage(
                title = page.title,
                kicker = page.kicker,
                outline = page.outline.map { it.wire },
            )
        },
        readBack = readBack,
    )

    /**
     * Outline entries whose wire string NoteBlockType.fromWire cannot resolve are dropped, so a
     * page outline may come back shorter than it was stored.
     */
    private fun SPlan.toDomain(): NotePlan = NotePlan(
        title = title,
        subtitle = subtitle,
        grade = grade,
        subject = subject,
        chapter = chapter,
        topic = topic,
        language = NoteLanguage.fromWire(language),
        style = NoteStyle.fromWire(style),
        pageCount = pageCount,
        pages = pages.map { page ->
            NotePlanPage(
                title = page.title,
                kicker = page.kicker,
                outline = page.outline.mapNotNull { wire -> NoteBlockType.fromWire(wire) },
            )
        },
        readBack = readBack,
    )

    /**
     * If a stored set has five pages and two of them have no valid blocks, it loads with pageCount
     * 3. The kept pages keep their stored index values, such as 0, 2 and 4, and are not
     * renumbered.
     */
    private fun SSet.toDomain(): NoteSet {
        // Pages without usable blocks are dropped; the page count follows what is left.
        val domainPages = pages.mapNotNull { it.toDomain() }.sortedBy { it.index }
        // Sorting by index restores page order no matter how the pages were listed in the JSON.
        return NoteSet(
            id = id,
            title = title,
            grade = grade,
            subject = subject,
            chapter = chapter,
            topic = topic,
            language = NoteLanguage.fromWire(language),
            style = NoteStyle.fromWire(style),
            pageCount = domainPages.size,
            source = NoteSource.fromWire(source),
            pages = domainPages,
            versions = versions.map {
                // Versions are read back as stored with no trimming; the cap of eight applies only
                // when writing.
                NoteVersion(it.index, it.label, it.createdAt)
            },
            sharedTo = sharedTo,
            updatedAtMillis = updatedAt,
            plan = plan?.toDomain(),
        )
    }

    /**
     * Every block is written, including ones that would be rejected on reading, so a page can
     * round-trip to null.
     */
    private fun NotePage.toS(): SPage = SPage(
        index = index,
        kicker = kicker,
        title = title,
        blocks = blocks.map { it.toS() },
    )

    // Returns null when the page carries no usable blocks.
    private fun SPage.toDomain(): NotePage? {
        // The page is dropped only when every block fails to convert; a single valid block is
        // enough to keep it.
        val domainBlocks = blocks.mapNotNull { it.toDomain() }
        return if (domainBlocks.isEmpty()) null else
            NotePage(index = index, kicker = kicker, title = title, blocks = domainBlocks)
    }

    /**
     * Each branch fills only the SBlock fields of its own type and leaves the rest null.
     * Paragraph, EquationBand and Callout all use the text field, and only the type string tells
     * them apart.
     */
    private fun NoteBlock.toS(): SBlock = when (this) {
        is NoteBlock.KeyIdea -> SBlock(type = type.wire, title = title, lines = lines)
        is NoteBlock.Paragraph -> SBlock(type = type.wire, text = text)
        is NoteBlock.LabelledFigure -> SBlock(
            type = type.wire,
            figure = figure.wire,
            caption = caption,
            labels = labels.map { SLabel(it.text, it.detail, it.side.wire) },
        )
        is NoteBlock.ProcessFlow -> SBlock(type = type.wire, nodes = nodes, note = note)
        is NoteBlock.EquationBand -> SBlock(type = type.wire, text = text)
        is NoteBlock.ComparisonCards -> SBlock(
            type = type.wire,
            cards = cards.map { SCard(it.title, it.motif.wire, it.lines) },
        )
        is NoteBlock.Callout -> SBlock(
            type = type.wire,
            title = title,
            text = text,
            variant = variant.wire,
        )
        is NoteBlock.RecapTicks -> SBlock(type = type.wire, items = items)
        is NoteBlock.Questions -> SBlock(type = type.wire, title = title, items = items)
    }

    // Returns null for unknown block types and for blocks missing their payload.
    private fun SBlock.toDomain(): NoteBlock? {
        // An unrecognised type string drops just this block, not the whole page.
        val blockType = NoteBlockType.fromWire(type) ?: return null
        return when (blockType) {
            NoteBlockType.KEY_IDEA -> {
                // A key idea needs at least one line. A missing title becomes an empty string
                // rather than causing rejection.
                val lines = lines?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.KeyIdea(title = title.orEmpty(), lines = lines)
            }
            NoteBlockType.PARAGRAPH -> {
                // Blank text such as "   " counts as missing, so the paragraph is dropped.
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.Paragraph(text = content)
            }
            NoteBlockType.LABELLED_FIGURE -> {
                // A figure needs at least two labels. With a single label the whole block is
                // discarded, not just the label. The caption is optional.
                val parsedLabels = labels?.map {
                    FigureLabel(it.text, it.detail, LabelSide.fromWire(it.side))
                }?.takeIf { it.size >= 2 } ?: return null
                NoteBlock.LabelledFigure(
                    figure = FigureShape.fromWire(figure),
                    caption = caption,
                    labels = parsedLabels,
                )
            }
            NoteBlockType.PROCESS_FLOW -> {
                // A flow needs at least two nodes; a one-node list or a null list drops the block.
                // The note may be null.
                val parsedNodes = nodes?.takeIf { it.size >= 2 } ?: return null
                NoteBlock.ProcessFlow(nodes = parsedNodes, note = note)
            }
            // Equation bands follow the same non-blank text rule as paragraphs.
            NoteBlockType.EQUATION_BAND -> {
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.EquationBand(text = content)
            }
            NoteBlockType.COMPARISON_CARDS -> {
                // Only the card list as a whole must be non-empty; individual cards are not
                // checked, so a card with no lines is kept.
                val parsedCards = cards?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.ComparisonCards(parsedCards.map {
                    ComparisonCard(it.title, CardMotif.fromWire(it.motif), it.lines)
                })
            }
            // Callouts require non-blank text. The title defaults to empty, and the variant string
            // goes to CalloutVariant.fromWire as stored, even when it is null.
            NoteBlockType.CALLOUT -> {
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.Callout(variant = CalloutVariant.fromWire(variant), title = title.orEmpty(), text = content)
            }
            // Recap ticks and questions both read the items field and need at least one item.
            NoteBlockType.RECAP_TICKS -> {
                val parsedItems = items?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.RecapTicks(items = parsedItems)
            }
            // Questions share the non-empty items rule with recap ticks and, like key ideas,
            // default a missing title to empty.
            NoteBlockType.QUESTIONS -> {
                val parsedItems = items?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.Questions(title = title.orEmpty(), items = parsedItems)
            }
        }
    }

    /**
     * Rows hold only listing summary fields. The pageCount is copied as given, not recomputed from
     * pages.
     */
    private fun SavedNoteSet.toS(): SRow = SRow(
        id = id,
        title = title,
        grade = grade,
        language = language.wire,
        pageCount = pageCount,
        updatedAt = updatedAtMillis,
        subject = subject,
    )

    /**
     * The stored row is mapped back field for field, with the language restored from its wire
     * string.
     */
    private fun SRow.toDomain(): SavedNoteSet = SavedNoteSet(
        id = id,
        title = title,
        grade = grade,
        language = NoteLanguage.fromWire(language),
        pageCount = pageCount,
        updatedAtMillis = updatedAt,
        subject = subject,
    )

    // endregion

    // region wire schema

    // Persisted form of a note block; only the fields of its type are set.
    @Serializable
    private class SBlock(
        val type: String,
        val title: String? = null,
        val text: String? = null,
        val lines: List<String>? = null,
        val figure: String? = null,
        val caption: String? = null,
        val labels: List<SLabel>? = null,
        val nodes: List<String>? = null,
        val note: String? = null,
        val cards: List<SCard>? = null,
        val variant: String? = null,
        val items: List<String>? = null,
    )

    private companion object

    // endregion
}
