package com.gardetia.munja.ui.slides.export

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a finished PDF into MediaStore Downloads, under Munja Slides.
 */
object PdfSink {

    /**
     * Writes [fileName] to Downloads via [write] and publishes it (clears
     * IS_PENDING) only if that all worked; any failure deletes the pending
     * entry and returns null.
     */
    suspend fun save(
        context: Context,
        fileName: String,
        write: (OutputStream) -> Boolean,
    ): Uri? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            // Keep in step with the FOLDER constants of the exporters.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Munja Slides")
            // The entry stays pending, hidden from other apps, until the write succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        publish(
            insert = {
                runCatching { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            },
            open = { u -> runCatching { resolver.openOutputStream(u) }.getOrNull() },
            clearPending = { u ->
                runCatching {
                    val released = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                    resolver.update(u, released, null, null)
                }.getOrDefault(0)
            },
            discard = { u -> runCatching { resolver.delete(u, null, null) } },
            write = write,
        )
    }

    /**
     * The publish rule, with the platform calls injected: [clearPending] runs
     * only after [write] reported success into a real sink; any failure
     * discards the entry and returns null.
     */
    internal fun <T : Any> publish(
        insert: () -> T?,
        open: (T) -> OutputStream?,
        clearPending: (T) -> Int,
        discard: (T) -> Unit,
        write: (OutputStream) -> Boolean,
    ): T? {
        val entry = insert() ?: return null
        // `use` closes the sink whether or not write throws
        val written = runCatching { open(entry)?.use(write) ?: false }.getOrDefault(false)
        if (!written) {
            discard(entry)
            return null
        }
        // Exactly one updated row means the entry was published; any other count is treated as
        // failure.
        if (runCatching { clearPending(entry) }.getOrDefault(0) != 1) {
            // Deleting here keeps an unpublished pending file from lingering in Downloads.
            discard(entry)
            return null
        }
        return entry
    }
}
