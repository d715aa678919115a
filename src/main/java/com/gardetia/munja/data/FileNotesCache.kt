/*
 * Stores each teacher's note sets as JSON files in a per-teacher directory, next to an index file
 * that holds summaries of the newest 40 sets. Every operation moves to the IO dispatcher and then
 * holds one shared mutex. As a result, reads and the read-modify-write of the index never
 * interleave within one instance. The index records which teacher it belongs to, and save, list
 * and delete compare that id with the caller's before using or changing the directory. Storage
 * errors are swallowed: writes quietly do nothing, and reads return null or an empty list.
 *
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
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The injected Json instance decodes everything this cache reads, so its configuration decides how
 * stored text is parsed.
 */
internal class FileNotesCache(
    private val root: File,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : NotesCache {

    // One lock is shared by all teachers, so save and delete cannot both rewrite an index at the
    // same time.
    private val gate = Mutex()

    // The directory is named by the id's hashCode, so distinct teacher ids can share a directory.
    // The teacherId stored in the index is what tells them apart.
    private fun dir(teacherId: String): File = File(root, "notes/${teacherId.hashCode()}")
    private fun indexFile(teacherId: String): File = File(dir(teacherId), "index.json")
    private fun setFile(teacherId: String, id: String): File = File(dir(teacherId), "$id.json")

    override suspend fun save(teacherId: String, set: NoteSet): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            if (!isSafeId(set.id)) return@withLock
            // Never overwrite another teacher's data.
            val existing = readIndex(teacherId)
            if (existing != null && existing.teacherId != teacherId) return@withLock
            dir(teacherId).mkdirs()
            // Storage failures never reach the caller. If the set file wasn't written it must not
            // be indexed, so the previous index and sets are left as they were.
            val setWritten = runCatching {
                setFile(teacherId, set.id)
                    .writeText(json.encodeToString(SSet.serializer(), set.toS()))
            }
            if (setWritten.isFailure) return@withLock
            // Removing any row with the same id first means a re-save replaces its entry instead
            // of duplicating it. For example, with 40 rows, saving a new id gives 41. Sorted
            // newest first, take keeps 40 and drop yields the single oldest row, whose file is
            // deleted below.
            val rows = existing?.rows.orEmpty().filterNot { it.id == set.id } +
                listOf(set.summary().toS())
            val sorted = rows.sortedByDescending { it.updatedAt }
            val kept = sorted.take(MAX_SETS)
            // Evict dropped sets' files. runCatching is fine here (cleanup, not state).
            sorted.drop(MAX_SETS).forEach { runCatching { setFile(teacherId, it.id).delete() } }
            runCatching {
                indexFile(teacherId).writeText(
                    json.encodeToString(SIndex.serializer(), SIndex(teacherId, kept)),
                )
            }
            Unit
        }
    }

    override suspend fun load(teacherId: String, id: String): NoteSet? = withContext(Dispatchers.IO) {
        gate.withLock {
            // Both checks must pass before any file is touched; otherwise the load counts as a
            // miss.
            if (!isSafeId(id) || !ownsDirectory(teacherId)) return@withLock null
            val file = setFile(teacherId, id)
            if (!file.exists()) return@withLock null // missing → clean miss, not a crash
            runCatching {
                val s = json.decodeFromString(SSet.serializer(), file.readText())
                s.toDomain()
            }.getOrNull() // corrupt → miss
        }
    }

    override suspend fun list(teacherId: String): List<SavedNoteSet> = withContext(Dispatchers.IO) {
        gate.withLock {
            val index = readIndex(teacherId)
            // A missing index, or one owned by a different teacher id, yields an empty list rather
            // than an error.
            if (index == null || index.teacherId != teacherId) return@withLock emptyList()
            index.rows.sortedByDescending { it.updatedAt }.map { it.toDomain() }
        }
    }

    override suspend fun delete(teacherId: String, id: String): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            if (!isSafeId(id)) return@withLock // can't be a real id we own
            // Never mutate another teacher's index.
            val index = readIndex(teacherId)
            if (index == null || index.teacherId != teacherId) return@withLock
            runCatching { setFile(teacherId, id).delete() } // idempotent: ignore missing
            // The index is rewritten even when the id had no row, which leaves its rows unchanged.
            val updated = index.rows.filterNot { it.id == id }
            runCatching {
                indexFile(teacherId).writeText(
                    json.encodeToString(SIndex.serializer(), SIndex(teacherId, updated)),
                )
            }
            Unit
        }
    }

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
        versions = versions.takeLast(NotesLimits.MAX_VERSIONS)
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
            NoteBlockType.KeyIdea -> {
                // A key idea needs at least one line. A missing title becomes an empty string
                // rather than causing rejection.
                val lines = lines?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.KeyIdea(title = title.orEmpty(), lines = lines)
            }
            NoteBlockType.Paragraph -> {
                // Blank text such as "   " counts as missing, so the paragraph is dropped.
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.Paragraph(text = content)
            }
            NoteBlockType.LabelledFigure -> {
                // A figure needs at least two labels. With a single label the whole block is
                // discarded, not just the label. The caption is optional.
                val parsedLabels = labels?.map {
                    FigureLabel(it.text, it.detail, LabelSide.fromWire(it.side))
                }?.takeIf { it.size >= NotesLimits.MIN_LABELS } ?: return null
                NoteBlock.LabelledFigure(
                    figure = FigureShape.fromWire(figure),
                    caption = caption,
                    labels = parsedLabels,
                )
            }
            NoteBlockType.ProcessFlow -> {
                // A flow needs at least two nodes; a one-node list or a null list drops the block.
                // The note may be null.
                val parsedNodes = nodes?.takeIf { it.size >= NotesLimits.MIN_NODES } ?: return null
                NoteBlock.ProcessFlow(nodes = parsedNodes, note = note)
            }
            // Equation bands follow the same non-blank text rule as paragraphs.
            NoteBlockType.EquationBand -> {
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.EquationBand(text = content)
            }
            NoteBlockType.ComparisonCards -> {
                // Only the card list as a whole must be non-empty; individual cards are not
                // checked, so a card with no lines is kept.
                val parsedCards = cards?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.ComparisonCards(parsedCards.map {
                    ComparisonCard(it.title, CardMotif.fromWire(it.motif), it.lines)
                })
            }
            // Callouts require non-blank text. The title defaults to empty, and the variant string
            // goes to CalloutVariant.fromWire as stored, even when it is null.
            NoteBlockType.Callout -> {
                val content = text?.takeIf { it.isNotBlank() } ?: return null
                NoteBlock.Callout(variant = CalloutVariant.fromWire(variant), title = title.orEmpty(), text = content)
            }
            // Recap ticks and questions both read the items field and need at least one item.
            NoteBlockType.RecapTicks -> {
                val parsedItems = items?.takeIf { it.isNotEmpty() } ?: return null
                NoteBlock.RecapTicks(items = parsedItems)
            }
            // Questions share the non-empty items rule with recap ticks and, like key ideas,
            // default a missing title to empty.
            NoteBlockType.Questions -> {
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
    /**
     * Only type is required; every other field defaults to null, so a serialized block can omit
     * whichever fields it does not carry.
     */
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

    /**
     * Since detail defaults to null, decoding accepts input that omits it.
     */
    @Serializable
    private data class SLabel(val text: String, val detail: String? = null, val side: String)

    @Serializable
    private data class SPage(
        val index: Int,
        val kicker: String,
        val title: String,
        val blocks: List<SBlock>,
    )

    // Serialized form of a cached plan and its pages.
    /**
     * In SPlan, title, grade, language, style and pageCount have no defaults, so decoding fails when
     * any of them is missing.
     */
    @Serializable
    private data class SPlan(
        val title: String,
        val subtitle: String? = null,
        val grade: Int,
        val subject: String? = null,
        val chapter: String? = null,
        val topic: String? = null,
        val language: String,
        val style: String,
        val pageCount: Int,
        val pages: List<SPlanPage> = emptyList(),
        val readBack: String? = null,
    )

    /** Render-plan page. */
    @Serializable
    private data class SPlanPage(
        val title: String,
        val kicker: String = "",
        val outline: List<String> = emptyList(),
    )

    /**
     * Summary row of a saved set.
     * SRow is internal while SPlanPage and SSet are private, so only SRow's shape can be used
     * elsewhere in the module.
     */
    @Serializable
    internal data class SRow(
        val id: String,
        val title: String,
        val grade: Int,
        val language: String,
        val pageCount: Int,
        val updatedAt: Long,
        val subject: String? = null,
    )

    // One stored notes set with its subject details, pages, versions, sharing list and plan.
    /**
     * When an SSet is decoded, id, title, grade, language, style, source and pages must be present,
     * while fields with defaults may be absent; a record without versions, for example, decodes with
     * an empty list.
     */
    @Serializable
    private data class SSet(
        val id: String,
        val title: String,
        val grade: Int,
        val subject: String? = null,
        val chapter: String? = null,
        val topic: String? = null,
        val language: String,
        val style: String,
        val source: String,
        val pages: List<SPage>,
        val versions: List<SVersion> = emptyList(),
        val sharedTo: List<Int> = emptyList(),
        val updatedAt: Long = 0L,
        val plan: SPlan? = null,
    )

    /**
     * All three fields lack defaults, so each must be present when decoding.
     */
    @Serializable
    private data class SVersion(val index: Int, val label: String, val createdAt: Long)

    /**
     * lines has a default, so a card whose JSON has no lines still decodes, as an empty list.
     */
    @Serializable private data class SCard(val title: String, val motif: String, val lines: List<String> = emptyList())

    @Serializable private data class SIndex(val teacherId: String, val rows: List<SRow>)

    private companion object {
        const val MAX_SETS = 40
    }

    // endregion
}
