package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.session.Session

/**
 * Abstract notes port.
 */
interface NotesApi {
    /** Send a plan request for a note set. */
    suspend fun plan(session: Session, request: NotesPlanRequest): NotesPlanOutcome

    /** List the saved note sets. */
    suspend fun list(session: Session): NotesListOutcome

    /** Reload one saved note set. */
    suspend fun get(session: Session, noteId: String): NotesSetOutcome

    /** One page of a note set. [pageIndex] is 0-based. */
    suspend fun page(session: Session, noteId: String, pageIndex: Int): NotesPageOutcome

    /** The curriculum drill-down. */
    suspend fun curriculum(session: Session): NotesCurriculumOutcome

    /** Refine a note set within [scope] following [instruction]. */
    suspend fun refine(session: Session, noteId: String, scope: RefineScope, instruction: String): NotesRefineOutcome

    /** Duplicate a saved note set, optionally under a new [title]. */
    suspend fun duplicate(session: Session, noteId: String, title: String? = null): NotesDuplicateOutcome

    /** Rename a saved note set. */
    suspend fun rename(session: Session, noteId: String, title: String): NotesAckOutcome

    /** Delete a saved note set. */
    suspend fun delete(session: Session, noteId: String): NotesAckOutcome

    /** Roll a note set back to a prior saved version. */
    suspend fun restore(session: Session, noteId: String, versionIndex: Int): NotesSetOutcome
}
