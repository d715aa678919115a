/*
 * Persists a student's feed page as a JSON array in one file under dir and reads it back. savePage
 * flattens each FeedCard into a Row tagged "lesson" or "quiz", and loadPage decodes the rows and
 * rebuilds cards by that tag. Both run on the IO dispatcher.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.ports.FeedCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** File-backed cache of a feed page. One JSON file per student. */
class FileFeedCache(private val dir: File) : FeedCache {

    /**
     * One flat shape serves both card kinds; fields a kind doesn't use keep their defaults.
     */
    @Serializable
    private data class Row(
        val type: String,
        val id: String,
        val chapter: String,
        val title: String = "",
        val keyPoints: List<String> = emptyList(),
        val imageUrl: String? = null,
        val question: String = "",
        val options: List<String> = emptyList(),
        val correctIndex: Int = 0,
        val explanation: String = "",
    )

    /**
     * Only the id's hashCode goes into the name, so ids with equal hash codes resolve to the same
     * file.
     */
    private fun file(studentId: String) =
        File(dir, "feed-${studentId.hashCode()}.json")

    override suspend fun loadPage(studentId: String): List<FeedCard> = withContext(Dispatchers.IO) {
        val f = file(studentId)
        if (!f.exists()) return@withContext emptyList()
        /**
         * A read or decode failure, such as malformed JSON, yields an empty page instead of
         * throwing.
         */
        runCatching {
            // Any type other than "lesson" is rebuilt as a Quiz.
            Json.decodeFromString(ListSerializer(Row.serializer()), f.readText()).map { r ->
                if (r.type == "lesson") FeedCard.Lesson(r.id, r.chapter, r.title, r.keyPoints, r.imageUrl)
                else FeedCard.Quiz(r.id, r.chapter, r.question, r.options, r.correctIndex, r.explanation)
            }
        }.getOrDefault(emptyList())
    }

    override suspend fun savePage(studentId: String, cards: List<FeedCard>) = withContext(Dispatchers.IO) {
        // Creates dir when absent so the write below has a parent directory.
        dir.mkdirs()
        val rows = cards.map { c ->
            when (c) {
                is FeedCard.Lesson -> Row("lesson", c.id, c.chapter, title = c.title,
                    keyPoints = c.keyPoints, imageUrl = c.imageUrl)
                is FeedCard.Quiz -> Row("quiz", c.id, c.chapter, question = c.question, options = c.options,
                    correctIndex = c.correctIndex, explanation = c.explanation)
            }
        }
        // writeText overwrites, so each save replaces the student's previous page.
        file(studentId).writeText(Json.encodeToString(ListSerializer(Row.serializer()), rows))
    }
}
