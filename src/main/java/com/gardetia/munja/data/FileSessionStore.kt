/*
 * Keeps one session as JSON in a single file under dir, doing all file work on the IO dispatcher.
 * save writes the session's fields with the role in its wire form, load rebuilds a Session from
 * them, and clear removes the file.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.UserRole
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class FileSessionStore(private val dir: File) : SessionStore {
    /**
     * Resolved on every access, so save, load and clear all use the same path.
     */
    private val file get() = File(dir, "session.json")

    @Serializable private data class Row(
        val studentId:String, val displayName:String, val grade:Int, val role:String? = null
    )

    override suspend fun save(session:Session) = withContext(Dispatchers.IO) {
        dir.mkdirs(); file.writeText(Json.encodeToString(
            Row.serializer(),
            Row(session.studentId, session.displayName, session.grade, session.role.wire)))
    }
    override suspend fun load():Session? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null
        // A read or decode failure returns null, the same as a missing file.
        runCatching {
            val r = Json.decodeFromString(Row.serializer(), file.readText())
            // the fourth field is not stored in the file and comes back empty
            Session(r.studentId, r.displayName, r.grade, "", UserRole.fromWire(r.role))
        }.getOrNull()
    }
    override suspend fun clear() = withContext(Dispatchers.IO) { file.delete(); Unit }
}
