/*
 * Stores slide decks as JSON files per teacher, with an index of deck rows, and maps between
 * domain SlideDeck objects and flat serializable records. Deletion runs on the IO dispatcher under
 * a shared Mutex, so reading the index, removing the deck file and rewriting the index happen as
 * one step. Index writes go through a temp file and an atomic move, and read failures give null
 * rather than throwing. Loading repairs stored data: it drops slides with unknown block types,
 * clamps durations and seconds, and rejects a deck that has no usable slides.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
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
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The caller supplies the Mutex, so any other code holding the same instance is serialized against
 * delete's index update.
 */
class FileSlidesCache(
    private val json: Json,
    private val gate: Mutex,
) : SlidesCache {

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
        versions = versions.takeLast(8)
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

    private companion object
}
