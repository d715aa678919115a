package com.gardetia.munja.data

import com.gardetia.munja.core.chat.Author
import com.gardetia.munja.core.chat.Message
import com.gardetia.munja.core.chat.MessageKind
import com.gardetia.munja.core.markdown.MarkdownParser
import com.gardetia.munja.core.ports.ChatCache
import com.gardetia.munja.core.ports.ConversationMeta
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-backed [ChatCache] conversation store.
 *
 * **Layout.** Conversations for a student live under
 * `root/chat/<studentId.hashCode()>/`:
 * - `<conversationId>.json` — that conversation's own message log
 *   (an array of `{author, plain, kind}` rows, capped [MAX_MESSAGES]).
 * - `index.json` — an array of [IndexRow] (`{id, title, updatedAtMillis,
 *   messageCount}`), capped [MAX_CONVERSATIONS] newest-by-[updatedAtMillis]
 *   first. When writing the index would push it past the cap, the
 *   least-recently-updated conversations' rows **and** their message files are
 *   evicted together.
 *
 * **Legacy migration.** The older layout wrote a single flat file
 * `root/chat-<hashOfStudentId>.json` (the same `{author, plain, kind}` row
 * schema). On [list] for a student, that file (if present) is imported as one
 * conversation keyed `c-<lastModifiedMillis>` and the legacy file is deleted.
 * The import is written fully first, and only then is the legacy file removed —
 * a failure part-way leaves the legacy file in place to retry next time.
 *
 * **Markdown** is re-derived only for Munja's messages and only when
 * `kind in {Normal, Redirect}`; everything else gets plain text with empty
 * markdown.
 *
 * **Corruption** on any file read defaults to that file's empty value (empty
 * message list / empty index) and never crashes.
 *
 * Every public method hops onto [Dispatchers.IO]; callers may invoke from any
 * dispatcher.
 */
class FileChatCache(private val root: File) : ChatCache {

    @Serializable
    private data class IndexRow(
        val id: String,
        val title: String,
        val updatedAtMillis: Long,
        val messageCount: Int,
    )

    @Serializable
    private data class Row(val author: String, val plain: String, val kind: String)

    override suspend fun list(studentId: String): List<ConversationMeta> = withContext(Dispatchers.IO) {
        /**
         * Migration runs before reading so an imported legacy conversation appears in this same
         * listing.
         */
        migrateLegacy(studentId)
        readIndex(studentId).sortedByDescending { it.updatedAtMillis }.map { it.toDomain() }
    }

    override suspend fun load(studentId: String, conversationId: String): List<Message> = withContext(Dispatchers.IO) {
        readMessages(conversationFile(studentId, conversationId))
    }

    override suspend fun append(
        studentId: String,
        conversationId: String,
        title: String,
        message: Message,
        nowMillis: Long,
    ) {
        withContext(Dispatchers.IO) {
            studentDir(studentId).mkdirs()

            // Only the newest MAX_MESSAGES survive. The 101st append drops the oldest message, so
            // messageCount never exceeds 100.
            val mergedMessages = (readMessages(conversationFile(studentId, conversationId)) + message).takeLast(MAX_MESSAGES)
            conversationFile(studentId, conversationId).writeText(Json.encodeToString(mergedMessages.map { it.toRow() }))

            val existing = readIndex(studentId)
            val current = existing.find { it.id == conversationId }

            val writeRow = IndexRow(
                id = conversationId,
                title = current?.title ?: title,
                updatedAtMillis = nowMillis,
                messageCount = mergedMessages.size,
            )
            // Removing any old row with this id first keeps one row per conversation.
            // writeCappedIndex then re-sorts newest first and may evict the oldest conversations.
            val nextIndex = existing.filterNot { it.id == conversationId } + writeRow
            writeCappedIndex(studentId, nextIndex)
        }
    }

    override suspend fun delete(studentId: String, conversationId: String) {
        withContext(Dispatchers.IO) {
            // The message file is deleted even when no index exists. When there is no index, none
            // is created.
            conversationFile(studentId, conversationId).delete()
            val indexFile = indexFile(studentId)
            if (indexFile.exists()) {
                val next = readIndex(studentId).filterNot { it.id == conversationId }
                // Deleting re-sorts and rewrites the index but does not re-apply the cap, since
                // removing a row can only shrink it.
                indexFile.writeText(Json.encodeToString(next.sortedByDescending { it.updatedAtMillis }))
            }
        }
    }

    /** Import the legacy single-file store as one conversation, then remove it iff the import landed. */
    private fun migrateLegacy(studentId: String) {
        val legacy = legacyFile(studentId)
        if (!legacy.exists()) return

        val lastModified = legacy.lastModified()
        val messages = readMessages(legacy)
            .takeIf { it.isNotEmpty() }
            ?: run {
                if (runCatching { Json.decodeFromString<List<Row>>(legacy.readText()).isEmpty() }.getOrDefault(false)) legacy.delete()
                return
            }

        val conversationId = "c-$lastModified"
        val kept = messages.takeLast(MAX_MESSAGES)
        // The title comes from the first Student message in the full legacy log, even if that
        // message falls outside the last MAX_MESSAGES kept.
        val derivedTitle = messages.firstOrNull { it.author == Author.Student }?.let { titleFor(it.plain) } ?: EARLIER_CHAT

        // Any write failure leaves migrated false, so the legacy file survives and the import is
        // retried on the next list. The id comes from lastModified, and the old row with that id
        // is filtered out, so a retry replaces the earlier attempt rather than duplicating it.
        val migrated = runCatching {
            studentDir(studentId).mkdirs()
            conversationFile(studentId, conversationId).writeText(Json.encodeToString(kept.map { it.toRow() }))
            val nextIndex = readIndex(studentId).filterNot { it.id == conversationId } + IndexRow(
                id = conversationId,
                title = derivedTitle,
                updatedAtMillis = lastModified,
                messageCount = kept.size,
            )
            writeCappedIndex(studentId, nextIndex)
        }.isSuccess

        if (migrated) legacy.delete()
    }

    private fun readIndex(studentId: String): List<IndexRow> {
        val file = indexFile(studentId)
        if (!file.exists()) return emptyList()
        return runCatching {
            Json.decodeFromString<List<IndexRow>>(file.readText())
        }.getOrElse { emptyList() }
    }

    private fun readMessages(file: File): List<Message> {
        if (!file.exists()) return emptyList()
        return runCatching {
            Json.decodeFromString<List<Row>>(file.readText()).map { row ->
                val author = Author.valueOf(row.author)
                val kind = MessageKind.valueOf(row.kind)
                // Only Munja's Normal and Redirect messages get parsed markdown; Student rows and
                // other kinds keep empty markdown. An unknown author or kind name makes valueOf
                // throw, which empties the whole file's list rather than skipping one row.
                val markdown = if (author == Author.Munja && (kind == MessageKind.Normal || kind == MessageKind.Redirect)) {
                    MarkdownParser.parse(row.plain)
                } else {
                    emptyList()
                }
                Message(
                    author = author,
                    plain = row.plain,
                    blocks = markdown,
                    kind = kind,
                )
            }
        }.getOrElse { emptyList() }
    }

    private fun writeCappedIndex(studentId: String, rows: List<IndexRow>) {
        val newestFirst = rows.sortedByDescending { it.updatedAtMillis }
        val kept = newestFirst.take(MAX_CONVERSATIONS)
        // Evict the message file of any conversation pushed past the cap along with its row.
        newestFirst.drop(MAX_CONVERSATIONS).forEach { evicted ->
            conversationFile(studentId, evicted.id).delete()
        }
        indexFile(studentId).writeText(Json.encodeToString(kept))
    }

    /**
     * The directory is keyed by String.hashCode, so two students whose ids share a hash share one
     * directory and index.
     */
    private fun studentDir(studentId: String): File =
        File(root, "chat/${studentId.hashCode()}")

    private fun indexFile(studentId: String): File =
        File(studentDir(studentId), "index.json")

    private fun conversationFile(studentId: String, conversationId: String): File =
        File(studentDir(studentId), "$conversationId.json")

    private fun legacyFile(studentId: String): File =
        File(root, "chat-${studentId.hashCode()}.json")

    private fun IndexRow.toDomain(): ConversationMeta = ConversationMeta(
        id = id,
        title = title,
        updatedAtMillis = updatedAtMillis,
        messageCount = messageCount,
    )

    private fun Message.toRow(): Row = Row(
        author = author.name,
        plain = plain,
        kind = kind.name,
    )

    private fun titleFor(text: String): String {
        val normalized = text.trim().replace(WHITESPACE, " ")
        if (normalized.length <= MAX_TITLE_CHARS) return normalized
        val head = normalized.take(MAX_TITLE_CHARS)
        val lastSpace = head.lastIndexOf(' ')
        // Cut at the last space so no word is split. If the character right after the 42-char head
        // is a space, the head already ends on a word boundary and is kept whole. If the head has
        // no space past index 0, it is one long word and is cut hard. Example: a 50-char title
        // whose last space in the head sits at index 38 becomes the first 38 chars plus an
        // ellipsis.
        val trimmed = if (normalized[MAX_TITLE_CHARS] == ' ' || lastSpace <= 0) head else head.take(lastSpace)
        return trimmed.trimEnd() + "\u2026"
    }

    companion object {
        private const val MAX_CONVERSATIONS = 30
        private const val MAX_MESSAGES = 100
        private const val MAX_TITLE_CHARS = 42
        private const val EARLIER_CHAT = "Earlier chat"

        /** Collapse any whitespace run to a single space for the preview title. */
        private val WHITESPACE = Regex("\\s+")
    }
}
