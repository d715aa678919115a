package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.SavedNoteSet

/**
 * Abstract on-device cache for saved [NoteSet]s. Teacher-scoped: each method takes a
 * [teacherId] so each teacher reads their own cache slice.
 */
interface NotesCache {
    /**
     * Lists saved note sets for this teacher only; other teachers' entries never appear.
     */
    suspend fun list(teacherId: String): List<SavedNoteSet>
    /**
     * Returns null when the id is absent from this teacher's slice.
     */
    suspend fun load(teacherId: String, id: String): NoteSet?
    suspend fun save(teacherId: String, set: NoteSet)
    /**
     * Removes the set only within this teacher's slice.
     */
    suspend fun delete(teacherId: String, id: String)
}
