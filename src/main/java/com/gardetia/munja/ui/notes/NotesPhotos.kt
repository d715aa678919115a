package com.gardetia.munja.ui.notes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.gardetia.munja.core.notes.NotePhoto
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The photo helpers shared by notes and slides: camera files handed out through the FileProvider,
 * gallery picks copied into the app's cache, shots decoded upright, and the confirmed shots encoded
 * for the wire. The rules (rotation, subsampling, readability) are in [PhotoMath].
 */

/** A width and height in pixels. */
data class PhotoSize(val width: Int, val height: Int)

/** A fresh, empty file under the cache's photos/ folder (the FileProvider's `photos` path). */
fun newPhotoFile(context: Context): File {
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    return File(dir, "shot-${UUID.randomUUID()}.jpg").apply { createNewFile() }
}

/** The content:// Uri the camera writes [file] through. */
fun captureUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/** The EXIF orientation of [file], or normal when it has none or can't be read. */
private fun orientationOf(file: File): Int =
    runCatching {
        ExifInterface(file.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, PhotoMath.ORIENTATION_NORMAL)
    }.getOrDefault(PhotoMath.ORIENTATION_NORMAL)

/**
 * Decodes [file] no larger than [maxEdge] on its longest side, mirrored as its EXIF says and turned
 * [rotationDeg] clockwise; null when it can't be decoded.
 */
fun decodeShot(file: File, rotationDeg: Int, maxEdge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options = BitmapFactory.Options().apply {
        inSampleSize = PhotoMath.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
    }
    val raw = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
    val size = PhotoMath.fit(raw.width, raw.height, maxEdge)
    val matrix = Matrix().apply {
        postScale(size.width.toFloat() / raw.width, size.height.toFloat() / raw.height)
        if (PhotoMath.isMirrored(orientationOf(file))) postScale(-1f, 1f)
        postRotate(PhotoMath.normalise(rotationDeg).toFloat())
    }
    if (matrix.isIdentity) return raw
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
}

/** The shot for a photo file: upright by its EXIF, flagged when hard to read; null when unreadable. */
fun shotFor(file: File): PhotoShot? {
    val rotation = PhotoMath.rotationFor(orientationOf(file))
    val small = decodeShot(file, 0, READ_EDGE) ?: return null
    val width = small.width
    val height = small.height
    val pixels = IntArray(width * height)
    small.getPixels(pixels, 0, width, 0, 0, width, height)
    val luma = FloatArray(pixels.size) { i ->
        val p = pixels[i]
        PhotoMath.luma(Color.red(p), Color.green(p), Color.blue(p))
    }
    val hard = PhotoMath.hardToRead(luma.average().toFloat(), PhotoMath.focusScore(luma, width, height))
    return PhotoShot(id = file.name, path = file.absolutePath, rotationDeg = rotation, hardToRead = hard)
}

/** Copies each picked image into a new photo file and makes its shot; unreadable picks are skipped. */
suspend fun importPicked(context: Context, uris: List<Uri>): List<PhotoShot> =
    withContext(Dispatchers.IO) {
        uris.mapNotNull { uri ->
            val file = newPhotoFile(context)
            val copied = runCatching {
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }.isSuccess
            val shot = if (copied) shotFor(file) else null
            if (shot == null) file.delete()
            shot
        }
    }

/** The shots, upright and downscaled, as base64 JPEGs for the gateway; unreadable ones are left out. */
suspend fun encodePhotos(shots: List<PhotoShot>): List<NotePhoto> =
    withContext(Dispatchers.IO) {
        shots.mapNotNull { shot ->
            val bitmap = decodeShot(File(shot.path), shot.rotationDeg, PhotoMath.MAX_EDGE) ?: return@mapNotNull null
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, PhotoMath.JPEG_QUALITY, bytes)
            NotePhoto("image/jpeg", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
        }
    }

/** The longest edge the readability check looks at. */
private const val READ_EDGE = 160
