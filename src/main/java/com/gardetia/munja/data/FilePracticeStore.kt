/*
 * Stores each student's practice records as one JSON array in a per-student file under root. save
 * merges the new record into the stored rows, sorts them newest first, trims them to the cap and
 * rewrites the whole file. list reads the same file, applies the same ordering and maps each row
 * to the domain type.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.PracticeRecord
import com.gardetia.munja.core.ports.PracticeStore
import com.gardetia.munja.core.practice.Difficulty
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * [PracticeStore] 的檔案實作：每位學生一個目錄下的 `history.json`。
 *
 * - 以**注入的 [root]** 為根。
 * - 每位學生一份練習紀錄：`practice/<hash>/history.json`。
 * - 以 kotlinx-serialization JSON 儲存，內部私有 [SRecord] 為寫入格式、
 *   [PracticeRecord] 為對外 domain 型別。
 * - 每位學生只保留最近 [MAX_RECORDS] 筆，避免檔案無限成長。
 * - 所有檔案 I/O 走 `Dispatchers.IO`。讀取／損毀一律回傳空清單，不讓壞檔炸掉呼叫端。
 */
class FilePracticeStore(
    private val root: File,
) : PracticeStore {

    /**
     * The directory name is the id's hashCode, so it can be negative, as in practice/-42.
     */
    private fun dir(studentId: String): File =
        File(root, "practice/${studentId.hashCode()}")
    private fun historyFile(studentId: String): File =
        File(dir(studentId), "history.json")

    companion object {
        /** 單一學生最多保留的練習紀錄筆數（最新在前）。 */
        const val MAX_RECORDS = 50
    }

    override suspend fun save(studentId: String, record: PracticeRecord) = withContext(Dispatchers.IO) {
        dir(studentId).mkdirs()
        // Any stored row with the same id is dropped, so saving again replaces that record. With
        // 50 rows stored plus a new one, sorting by completedAt and taking 50 drops the oldest.
        val rows = (listOf(toRow(record)) + readRows(studentId).filter { it.id != record.id })
            .sortedByDescending { it.completedAt }
            .take(MAX_RECORDS)
        historyFile(studentId).writeText(Json.encodeToString(rows))
    }

    override suspend fun list(studentId: String): List<PracticeRecord> = withContext(Dispatchers.IO) {
        readRows(studentId)
            .sortedByDescending { it.completedAt }
            .map(::toDomain)
    }

    private fun readRows(studentId: String): List<SRecord> {
        val file = historyFile(studentId)
        if (!file.exists()) return emptyList()
        // A parse failure reads as an empty list, so the next save rewrites the file holding only
        // the new record.
        return runCatching { Json.decodeFromString<List<SRecord>>(file.readText()) }
            .getOrDefault(emptyList())
    }

    private fun toRow(r: PracticeRecord) = SRecord(
        id = r.id,
        topic = r.topic,
        difficulty = r.difficulty.name,
        total = r.total,
        firstTryCorrect = r.firstTryCorrect,
        completedAt = r.completedAtMillis,
        requestedCount = r.requestedCount,
    )

    /**
     * An unknown difficulty name becomes MIXED. When a row has no requestedCount, total is used in
     * its place.
     */
    private fun toDomain(s: SRecord) = PracticeRecord(
        id = s.id,
        topic = s.topic,
        difficulty = runCatching { Difficulty.valueOf(s.difficulty) }.getOrDefault(Difficulty.MIXED),
        total = s.total,
        firstTryCorrect = s.firstTryCorrect,
        completedAtMillis = s.completedAt,
        requestedCount = s.requestedCount ?: s.total,
    )

    /** 寫入用的私有格式；與 domain 解耦。 */
    @Serializable
    private data class SRecord(
        val id: String,
        val topic: String,
        val difficulty: String,
        val total: Int,
        val firstTryCorrect: Int,
        val completedAt: Long,
        /** 新增欄位需有預設值（`null`），否則舊的 history.json 缺此鍵會解碼失敗。 */
        val requestedCount: Int? = null,
    )
}
