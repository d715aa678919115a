/*
 * Stores each teacher's slide decks as JSON files under a per-teacher directory, with an index
 * file holding the recent deck summaries. save writes the deck file first and only then rewrites
 * the index, while load and list reach decks through that index. All three run on the IO
 * dispatcher under one mutex, so the index is never read mid-update.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.SlideDeck
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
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

    private companion object {
        const val HEX = "0123456789abcdef"
        const val MAX_DECKS = 40
        const val MAX_DIR_NAME = 96
    }
}
