package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NotePage

/** Result of asking the app to add a page of notes to an existing set. */
sealed interface NotesPageOutcome {
    /** The page was added; [page] is the resulting page. */
    data class Ok(val page: NotePage) : NotesPageOutcome

    /** Adding the page was refused; [message] says why. */
    data class Blocked(val message: String) : NotesPageOutcome

    /** The account hit a limit. */
    data class Limited(val message: String) : NotesPageOutcome

    /** The caller is not authorized. */
    data object Unauthorized : NotesPageOutcome

    /** The request failed; [message] describes the failure. */
    data class Failure(val message: String) : NotesPageOutcome
}
