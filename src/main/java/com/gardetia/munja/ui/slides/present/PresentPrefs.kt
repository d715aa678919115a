package com.gardetia.munja.ui.slides.present

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Per-teacher device-local presenter preferences + the resume marker, rooted under
 * `slides/present/` in [root], keyed by the teacher id. Everything stays in local files.
 *
 *  - **Pace-band opt-out:** whether the teacher has hidden the pace band; default shown.
 *  - **Resume marker:** a small JSON file holding the last presented deck +
 *    slide + talk seconds + per-slide banked seconds + savedAt. It is only handed
 *    back if *fresh* ([PresentResume.isFreshAt]) and for the same deck id.
 */
class PresentPrefs(
    root: File,
    teacherId: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    private val dir = File(root, "slides/present/${safeId(teacherId)}")
    private val paceFile get() = File(dir, "pace.json")
    private val resumeFile get() = File(dir, "resume.json")
    private val gate = Mutex()

    @Serializable private class SPace(val hidePaceBand: Boolean = false)
    @Serializable private class SResume(
        val deckId: String,
        val slideIndex: Int,
        val elapsedSeconds: Int,
        val savedAt: Long,
        /** slideIndex → banked talk seconds. Defaults to empty when absent from the file. */
        val banked: Map<String, Int> = emptyMap(),
        val slideElapsedSeconds: Int = 0,
    )

    /** Whether the pace band is hidden for this teacher (default false → shown). */
    suspend fun hidePaceBand(): Boolean = withContext(Dispatchers.IO) {
        // Every file access holds the same mutex, so a read never sees a half-written file from a
        // concurrent write on this instance.
        gate.withLock {
            // A missing or malformed file falls back to false, so the band stays shown until the
            // teacher explicitly hides it.
            runCatching { json.decodeFromString<SPace>(paceFile.readText()).hidePaceBand }
                .getOrDefault(false)
        }
    }

    /** Persist the pace-band opt-out ([hide] = true hides it). */
    suspend fun setHidePaceBand(hide: Boolean) {
        withContext(Dispatchers.IO) {
            gate.withLock {
                dir.mkdirs()
                // A failed write is swallowed; the setting simply does not persist.
                runCatching { paceFile.writeText(json.encodeToString(SPace(hide))) }
            }
        }
    }

    /**
     * Save the resume marker (overwrites). [marker.savedAtMillis] is stamped by the caller;
     * it's what [PresentResume.isFreshAt] later ages against.
     */
    suspend fun saveResume(marker: PresentResume) {
        withContext(Dispatchers.IO) {
            gate.withLock {
                dir.mkdirs()
                runCatching {
                    // Banked entries of zero or less are dropped and keys become strings, since
                    // the JSON object needs string keys; loadResume parses them back and skips any
                    // that are not integers.
                    val sResume = SResume(
                        deckId = marker.deckId,
                        slideIndex = marker.slideIndex,
                        elapsedSeconds = marker.elapsedSeconds,
                        savedAt = marker.savedAtMillis,
                        banked = marker.bankedSeconds
                            .filterValues { it > 0 }
                            .mapKeys { it.key.toString() },
                        slideElapsedSeconds = marker.slideElapsedSeconds,
                    )
                    resumeFile.writeText(json.encodeToString(sResume))
                }
            }
        }
    }

    /**
     * The stored resume marker for [deckId], or null if absent, for a different deck,
     * or no longer [fresh][PresentResume.isFreshAt] at [nowMillis]. Defaults to the
     * wall clock.
     */
    suspend fun loadResume(deckId: String, nowMillis: Long = System.currentTimeMillis()): PresentResume? =
        withContext(Dispatchers.IO) {
            gate.withLock {
                if (!resumeFile.exists()) return@withContext null
                // A corrupt or unreadable file counts as no marker rather than failing the
                // presenter.
                val s = runCatching { json.decodeFromString<SResume>(resumeFile.readText()) }
                    .getOrNull() ?: return@withContext null
                // A marker for another deck is ignored but left on disk; only saveResume or
                // clearResume replaces it.
                if (s.deckId != deckId) return@withContext null
                val marker = PresentResume(
                    deckId = s.deckId,
                    slideIndex = s.slideIndex,
                    elapsedSeconds = s.elapsedSeconds.coerceAtLeast(0),
                    savedAtMillis = s.savedAt,
                    bankedSeconds = s.banked.mapNotNull { (k, v) ->
                        val idx = k.toIntOrNull() ?: return@mapNotNull null
                        // A non-positive banked value is dropped here as well, so a hand-edited or
                        // older file cannot bring back a zero or negative entry.
                        if (v > 0) idx to v else null
                    }.toMap(),
                    // Files without the per-slide field default to 0, so the in-slide
                    // counter restarts while the banked per-slide seconds are kept.
                    slideElapsedSeconds = s.slideElapsedSeconds.coerceAtLeast(0),
                )
                // Freshness is checked after decoding, so a stale marker reads as absent without
                // being deleted.
                if (marker.isFreshAt(nowMillis)) marker else null
            }
        }

    /** Clear the resume marker. */
    suspend fun clearResume() {
        withContext(Dispatchers.IO) {
            // Deleting a file that does not exist just returns false, so clearing twice is
            // harmless.
            gate.withLock { runCatching { resumeFile.delete() } }
        }
    }

    companion object {
        /** Stable, filesystem-safe per-teacher dir key (keeps the id human-readable). */
        internal fun safeId(teacherId: String): String {
            val t = teacherId.trim()
            // Only letters, digits, '.', '-' and '_' survive, so separators and ".." segments
            // cannot escape [root]; capping at 48 keeps the dir name short.
            val safe = t.take(48).map { c ->
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '.' || c == '-' || c == '_') c else '_'
            }.joinToString("")
            // The hash of the full trimmed id keeps two ids distinct when their first 48
            // characters sanitize to the same text, e.g. "a b" and "a/b" both become "a_b" but get
            // different suffixes.
            return "$safe-${Integer.toHexString(t.hashCode())}"
        }
    }
}
