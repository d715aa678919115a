/*
 * Stores each teacher's slide decks as JSON files under a per-teacher directory, with an index
 * file holding the recent deck summaries. save writes the deck file first and only then rewrites
 * the index, while load and list reach decks through that index. All three run on the IO
 * dispatcher under one mutex, so the index is never read mid-update.
 *
 * Stores slide decks as JSON files per teacher, with an index of deck rows, and maps between
 * domain SlideDeck objects and flat serializable records. Deletion runs on the IO dispatcher under
 * a shared Mutex, so reading the index, removing the deck file and rewriting the index happen as
 * one step. Index writes go through a temp file and an atomic move, and read failures give null
 * rather than throwing. Loading repairs stored data: it drops slides with unknown block types,
 * clamps durations and seconds, and rejects a deck that has no usable slides.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.ports.SlidesCache
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.WorkOutItem
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 교사별 최근 덱 목록을 파일로 저장한다.
 * 전체 덱은 slides/<teacherShard>/<id>.json에, 목록/인덱스는 slides/<teacherShard>/index.json에 둔다.
 * 디렉터리 이름은 teacherId를 hex로 바꿔 만들고, 너무 길면 앞부분에 SHA-256 해시를 이어 붙인다.
 * 저장, 목록, 단일 덱 load가 동일한 게이트를 사용하므로 동시에 호출되어도 파일 상태가 어긋나지 않게 한다.
 */
class FileSlidesCache(
    private val root: File,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : SlidesCache {
    // 저장 경로와 목록/삭제를 하나의 게이트로 묶어 동시 저장 중 index와 덱 파일이 어긋나지 않게 한다.
    private val gate = Mutex()
    // Ids up to 48 UTF-8 bytes give at most 96 hex characters and are used as-is, so "ab" becomes
    // "6162". Longer ids keep 96-1-64=31 characters, rounded down to 30 so whole bytes stay, then
    // a dash and the 64-character SHA-256 hex, making 95.
    private fun dirName(teacherId: String): String {
        val bytes = teacherId.toByteArray(Charsets.UTF_8)
        val hexTeacherId = bytes.hex()
        if (hexTeacherId.length <= MAX_DIR_NAME) return hexTeacherId
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
        val prefixLength = MAX_DIR_NAME - 1 - digest.length
        return hexTeacherId.take(prefixLength - (prefixLength % 2)) + "-$digest"
    }
    private fun ByteArray.hex(): String = buildString(size * 2) {
        for (b in this@hex) {
            val byteValue = b.toInt()
            // Masking with 0xFF drops sign extension, so byte -1 gives "ff".
            append(HEX[(byteValue and 0xFF) ushr 4])
            append(HEX[byteValue and 0x0F])
        }
    }
    private fun dir(teacherId: String) = File(root, "slides/"+dirName(teacherId))
    private fun indexFile(teacherId: String) = File(dir(teacherId),"index.json")
    private fun tempIndexFile(teacherId: String) = File(dir(teacherId),"index.json.tmp")
    // The id becomes the file name directly, which is why save and load check isSafeId before
    // reaching here.
    private fun deckFile(teacherId: String,id: String) = File(dir(teacherId),"$id.json")

    override suspend fun save(teacherId: String,deck: SlideDeck) = withContext(Dispatchers.IO) { gate.withLock {
        // 다른 교사의 index가 들어 있는 디렉터리는 건드리지 않는다.
        if (!isSafeId(deck.id)) return@withLock
        val existingIndex = readIndex(teacherId)
        // An index stored under this directory for a different teacherId is left untouched and the
        // deck is not written.
        if (existingIndex != null && existingIndex.teacherId != teacherId) return@withLock
        dir(teacherId).mkdirs()
        // If the deck write fails, the index is left as it was.
        val deckWrite = runCatching {
            deckFile(teacherId,deck.id).writeText(json.encodeToString(SDeck.serializer(),deck.toS(teacherId)))
        }
        if (deckWrite.isSuccess) {
            // index는 최근 MAX_DECKS개만 남기고, 밀려난 덱 파일은 지운다. 새 덱 파일 쓰기 자체가
            // 실패하면 인덱스도 갱신하지 않는다.
            val existingRows = existingIndex?.rows ?: emptyList()
            // Dropping any row with the same id makes a re-save replace its entry instead of
            // duplicating it.
            val candidateRows = existingRows.filter { it.id != deck.id } +
                deck.summary().toS()
            val allRows = candidateRows.sortedByDescending { it.updatedAt }
            val retainedRows = allRows.take(MAX_DECKS)
            // With 40 rows plus a new one, the oldest by updatedAt is dropped and its file
            // deleted; delete failures are ignored.
            allRows.drop(MAX_DECKS).forEach { stale ->
                runCatching { deckFile(teacherId,stale.id).delete() }
            }
            writeIndex(teacherId,SIndex(teacherId,retainedRows))
        }
    } }

    override suspend fun load(teacherId: String,id: String): SlideDeck? = withContext(Dispatchers.IO) { gate.withLock {
        if (!isSafeId(id)) return@withLock null
        val index = readIndex(teacherId) ?: return@withLock null
        // Deck files not listed in the index are treated as absent.
        if (index.teacherId != teacherId || index.rows.none { it.id==id }) return@withLock null
        val file = deckFile(teacherId,id)
        if (!file.exists()) return@withLock null
        // Unreadable or malformed JSON yields null rather than an exception.
        val d = runCatching { json.decodeFromString(SDeck.serializer(),file.readText()) }.getOrNull()
        if (d == null || d.teacherId != teacherId) return@withLock null
        d.toDomain()
    } }

    override suspend fun list(teacherId: String): List<DeckSummary> = withContext(Dispatchers.IO) { gate.withLock {
        val index = readIndex(teacherId) ?: return@withLock emptyList()
        if (index.teacherId != teacherId) return@withLock emptyList()
        // Sorting here keeps newest-first order regardless of how the index rows were stored.
        index.rows.sortedByDescending { it.updatedAt }
            .map { it.toDomain() }
    } }

    override suspend fun delete(teacherId: String, id: String) = withContext(Dispatchers.IO) {
        gate.withLock {
            // The id becomes part of a file path, so ids with path separators or ".." are refused
            // before any file is touched, and the call returns silently.
            if (!isSafeId(id)) return@withLock
            val index = readIndex(teacherId) ?: return@withLock
            // The index must name the same teacher as the caller, and a mismatched index is left
            // untouched.
            if (index.teacherId != teacherId) return@withLock
            // A failure to remove the deck file is ignored, so the row is still dropped from the
            // index below.
            runCatching { deckFile(teacherId, id).delete() }
            // Rewrites the index without the row, and if no row had this id the same rows are
            // written back.
            writeIndex(teacherId, SIndex(teacherId, index.rows.filterNot { it.id == id }))
        }
        Unit
    }

    private fun readIndex(teacherId: String): SIndex? {
        val f = indexFile(teacherId)
        if (!f.exists()) return null
        // A missing file and a malformed one both give null, so callers cannot tell them apart.
        return runCatching { json.decodeFromString<SIndex>(f.readText()) }.getOrNull()
    }

    // Written to a temp file first, then moved over the index atomically.
    private fun writeIndex(teacherId: String, index: SIndex) {
        val f = tempIndexFile(teacherId)
        // Any failure in writing or moving is swallowed: the temp file is removed and the previous
        // index stays in place.
        runCatching {
            f.writeText(json.encodeToString(index))
            Files.move(
                f.toPath(), indexFile(teacherId).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { runCatching { f.delete() } }
    }

    /**
     * The check looks for the substring "..", so an id like "a..b" is rejected as well as blank
     * ids.
     */
    private fun isSafeId(id: String): Boolean =
        id.isNotBlank() && '/' !in id && '\\' !in id && ".." !in id

    // ---- Domain ↔ stored mapping -------------------------------------------

    private fun SlideDeck.toS(teacherId: String) = SDeck(
        id = id, teacherId = teacherId, title = title, grade = grade, subject = subject,
        chapter = chapter, topic = topic, language = language.wire, shape = shape.wire,
        durationMinutes = durationMinutes, spareSeconds = spareSeconds,
        sourceNoteId = sourceNoteId,
        slides = slides.map { it.toS() },
        // Only the last 8 versions are stored.
        versions = versions.takeLast(SlidesLimits.MAX_VERSIONS)
            .map { SVersion(it.index, it.label, it.createdAtMillis) },
        planMessage = planMessage, createdAt = createdAtMillis,
        updatedAt = updatedAtMillis,
    )

    private fun SDeck.toDomain(): SlideDeck? {
        // distinctBy keeps the first slide for each index, and the sort then orders them, so
        // stored indexes 2, 0, 2 give slide 0 and the first slide 2.
        val cards = slides.mapNotNull { it.toDomain() }
            .distinctBy { it.index }.sortedBy { it.index }
        // A deck whose slides all fail to map is treated as unreadable instead of being returned
        // empty.
        if (cards.isEmpty()) return null
        return SlideDeck(
            id = id, title = title, grade = grade, subject = subject, chapter = chapter,
            topic = topic,
            language = SlideLanguage.fromWire(language),
            shape = LessonShape.fromWire(shape),
            durationMinutes = SlidesLimits.clampDuration(durationMinutes),
            spareSeconds = spareSeconds.coerceAtLeast(0),
            sourceNoteId = sourceNoteId,
            slides = cards,
            versions = versions.map { DeckVersion(it.index, it.label, it.createdAt) },
            planMessage = planMessage,
            createdAtMillis = createdAt, updatedAtMillis = updatedAt,
        )
    }

    private fun Slide.toS() = SSlide(
        index = index, act = act.wire, block = blockType.wire, title = title,
        seconds = seconds, optional = optional, pairedWithNext = pairedWithNext,
        back = SBack(back.ask, back.doLine, back.watchFor),
        cue = cue, aside = aside, ready = ready,
        payload = block?.toS(),
    )

    private fun SSlide.toDomain(): Slide? {
        val blockType = SlideBlockType.fromWire(block) ?: return null
        val payload = payload?.toDomain()
        // Seconds are clamped per block type, so the same stored value can load differently for
        // different blocks.
        return Slide(
            index = index, act = SlideAct.fromWire(act), blockType = blockType,
            title = title, seconds = SlidesLimits.clampSeconds(seconds, blockType),
            optional = optional, pairedWithNext = pairedWithNext,
            back = SlideBack(back.ask, back.doLine, back.watchFor),
            cue = cue, aside = aside,
            // A slide without a payload is never ready.
            ready = ready && payload != null,
            block = payload,
        )
    }

    /**
     * Each block kind fills only the fields of the flat SBlock that it uses, and RecapTicks stores
     * its items under ticks.
     */
    private fun SlideBlock.toS(): SBlock = when (this) {
        is SlideBlock.TitleCard -> SBlock(
            type = type.wire, heading = heading, subline = subline,
        )
        is SlideBlock.BigIdea -> SBlock(
            type = type.wire, sentence = sentence, tag = tag,
        )
        is SlideBlock.AskTheClass -> SBlock(
            type = type.wire, question = question, instruction = instruction,
        )
        is SlideBlock.LabelledFigure -> SBlock(
            type = type.wire, figure = figure.wire, caption = caption,
            labels = labels.map { SLabel(it.text, it.detail, it.side.wire) },
        )
        is SlideBlock.WordEquation -> SBlock(
            type = type.wire, left = left, right = right, condition = condition,
        )
        is SlideBlock.BoardMoment -> SBlock(
            type = type.wire, instruction = instruction, boardText = boardText,
        )
        is SlideBlock.ActivityCard -> SBlock(
            type = type.wire, instruction = instruction, materials = materials,
            pairing = pairing, timerSeconds = timerSeconds,
        )
        is SlideBlock.WorkOut -> SBlock(
            type = type.wire, title = title,
            items = items.map { SItem(it.prompt, it.answer) },
        )
        is SlideBlock.CompareTwo -> SBlock(
            type = type.wire,
            cards = cards.map { SCard(it.title, it.motif.wire, it.lines) },
        )
        is SlideBlock.RecapTicks -> SBlock(
            type = type.wire, ticks = items, homework = homework, teaser = teaser,
        )
    }

    // Unknown block types and blocks missing their required fields map to null.
    private fun SBlock.toDomain(): SlideBlock? {
        // When fromWire returns null, conversion ends before any field is read, so a type string
        // with no SlideBlockType match yields no block.
        val blockType = SlideBlockType.fromWire(type) ?: return null
        return when (blockType) {
            SlideBlockType.TitleCard -> {
                // Blank counts as missing here, so a heading made only of spaces is rejected the
                // same as null.
                val h = heading?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.TitleCard(h, subline)
            }
            SlideBlockType.BigIdea -> {
                val s = sentence?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.BigIdea(s, tag)
            }
            SlideBlockType.AskTheClass -> {
                val q = question?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.AskTheClass(q, instruction)
            }
            SlideBlockType.LabelledFigure -> {
                // Null labels reject the block. The map below keeps every entry, so the size check
                // counts the stored labels: a figure with one label is dropped.
                val wireLabels = labels ?: return null
                val labels = wireLabels.map {
                    FigureLabel(it.text, it.detail, LabelSide.fromWire(it.side))
                }.takeIf { it.size >= SlidesLimits.MIN_LABELS } ?: return null
                SlideBlock.LabelledFigure(FigureShape.fromWire(figure), caption, labels)
            }
            SlideBlockType.WordEquation -> {
                val l = left?.takeIf { it.isNotBlank() } ?: return null
                val r = right?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.WordEquation(l, r, condition)
            }
            SlideBlockType.BoardMoment -> {
                val b = boardText?.takeIf { it.isNotBlank() } ?: return null
                // The instruction is optional on the wire for this type, but orEmpty means the
                // domain block always receives a non-null string.
                SlideBlock.BoardMoment(b, instruction.orEmpty())
            }
            SlideBlockType.ActivityCard ->
                SlideBlock.ActivityCard(
                    instruction = instruction?.takeIf { it.isNotBlank() } ?: return null,
                    materials = materials ?: emptyList(),
                    pairing = pairing,
                    timerSeconds = SlidesLimits.clampTimerSeconds(timerSeconds ?: 60),
                )
            SlideBlockType.WorkOut -> {
                // A null items list and an empty one both end in null, since orEmpty turns null
                // into an empty list that fails the isNotEmpty check.
                val items = items.orEmpty()
                    .map { WorkOutItem(it.prompt, it.answer) }
                    .takeIf { it.isNotEmpty() } ?: return null
                SlideBlock.WorkOut(title, items)
            }
            SlideBlockType.CompareTwo -> {
                val cards = cards.orEmpty().map {
                    ComparisonCard(it.title, CardMotif.fromWire(it.motif), it.lines)
                }.takeIf { it.size >= SlidesLimits.COMPARE_CARDS } ?: return null
                // At least two cards are required, and any after the second are discarded; for
                // example, three stored cards give a CompareTwo of the first two.
                SlideBlock.CompareTwo(cards.take(SlidesLimits.COMPARE_CARDS))
            }
            SlideBlockType.RecapTicks -> {
                // The ticks list needs at least one entry, while homework and teaser pass through
                // as stored, null included.
                val ticks = ticks?.takeIf { it.isNotEmpty() } ?: return null
                SlideBlock.RecapTicks(ticks, homework, teaser)
            }
        }
    }

    private fun DeckSummary.toS(): SRow =
        SRow(id, title, grade, durationMinutes, slideCount, language.wire, updatedAtMillis)

    /**
     * The duration is clamped on read, so a row stored with an out-of-range value comes back
     * within SlidesLimits; the other fields are copied unchanged.
     */
    private fun SRow.toDomain(): DeckSummary =
        DeckSummary(
            id,
            title,
            grade,
            SlidesLimits.clampDuration(durationMinutes),
            slideCount,
            SlideLanguage.fromWire(language),
            updatedAt,
        )

    // ---- wire serialisation ----

    /**
     * One cached slide block; only [type] is required, every other field is optional.
     * Because SBlock is private and nested here, its serialized shape can change without touching code
     * outside this class.
     */
    @Serializable
    private data class SBlock(
        val type: String,
        val heading: String? = null,
        val subline: String? = null,
        val sentence: String? = null,
        val tag: String? = null,
        val question: String? = null,
        val instruction: String? = null,
        val figure: String? = null,
        val caption: String? = null,
        val labels: List<SLabel>? = null,
        val left: String? = null,
        val right: String? = null,
        val condition: String? = null,
        val boardText: String? = null,
        val materials: List<String>? = null,
        val pairing: String? = null,
        val timerSeconds: Int? = null,
        val title: String? = null,
        val items: List<SItem>? = null,
        val cards: List<SCard>? = null,
        val ticks: List<String>? = null,
        val homework: String? = null,
        val teaser: String? = null,
    )

    /**
     * Every field has a default, so a stored object missing any of the three keys still decodes.
     */
    @Serializable
    private data class SBack(val ask: String = "", val doLine: String = "", val watchFor: String = "")

    /**
     * Input that lacks lines decodes with an empty list, but title and motif must be present.
     */
    @Serializable
    private data class SCard(
        val title: String, val motif: String,
        val lines: List<String> = emptyList(),
    )

    /**
     * id, title, grade, language, shape, durationMinutes and spareSeconds have no defaults and are
     * required on decode; any other absent field takes its default, such as an empty teacherId or
     * createdAt of 0.
     * Fields with defaults may be missing when kotlinx.serialization decodes this record, but id,
     * title, grade, language, shape, durationMinutes and spareSeconds must be present.
     */
    @Serializable private data class SDeck(
        val id: String, val teacherId: String = "", val title: String, val grade: Int,
        val subject: String? = null, val chapter: String? = null, val topic: String? = null, val language: String,
        val shape: String, val durationMinutes: Int, val spareSeconds: Int, val sourceNoteId: String? = null,
        val slides: List<SSlide> = emptyList(), val versions: List<SVersion> = emptyList(), val planMessage: String? = null,
        val createdAt: Long = 0L, val updatedAt: Long = 0L,
    )

    @Serializable private data class SItem(val prompt: String, val answer: String)

    @Serializable private data class SIndex(val teacherId: String, val rows: List<SRow>)

    /**
     * Because detail defaults to null, decoding accepts input that omits it.
     */
    @Serializable private data class SLabel(
        val text: String,
        val detail: String? = null,
        val side: String,
    )

    // Serializable row that stores one cached slide entry's metadata.
    @Serializable
    internal data class SRow(
        val id: String,
        val title: String,
        val grade: Int,
        val durationMinutes: Int,
        val slideCount: Int,
        val language: String,
        val updatedAt: Long,
    )

    /**
     * Fields with defaults may be missing from decoded input, and kotlinx.serialization then uses
     * the default instead of failing.
     */
    @Serializable private data class SSlide(
        val index: Int, val act: String, val block: String, val title: String, val seconds: Int,
        val optional: Boolean = false, val pairedWithNext: Boolean = false,
        val back: SBack = SBack(),
        val cue: String = "", val aside: Boolean = false, val ready: Boolean = false,
        val payload: SBlock? = null,
    )

    /**
     * The annotation has kotlinx.serialization generate an encoder and decoder for these three
     * properties.
     */
    @Serializable
    private data class SVersion(val index: Int, val label: String, val createdAt: Long)

    private companion object {
        const val HEX = "0123456789abcdef"
        const val MAX_DECKS = 40
        const val MAX_DIR_NAME = 96
    }
}
