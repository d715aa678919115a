package com.gardetia.munja.ui.notes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesPhotosTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun photo(width: Int, height: Int, orientation: Int? = null) = newPhotoFile(context).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if ((x / 4 + y / 4) % 2 == 0) Color.DKGRAY else Color.LTGRAY)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        orientation?.let { ExifInterface(absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }.saveAttributes() }
    }

    @Test
    fun `the rotation rules, subsampling and fitting`() {
        assertEquals(listOf(0, 0, 180, 180, 270, 90, 90, 270), (1..8).map { PhotoMath.rotationFor(it) })
        assertEquals(listOf(2, 4, 5, 7), (1..8).filter { PhotoMath.isMirrored(it) })
        assertEquals(2 to 1, PhotoMath.sampleSize(4000, 3000) to PhotoMath.sampleSize(1000, 800))
        assertEquals(PhotoSize(1280, 960) to PhotoSize(300, 200), PhotoMath.fit(4000, 3000) to PhotoMath.fit(300, 200))
        assertEquals(270, PhotoMath.normalise(-90))
        assertTrue(PhotoMath.hardToRead(0.1f, 1f) && PhotoMath.hardToRead(0.5f, 0f) && !PhotoMath.hardToRead(0.5f, 1f))
    }

    @Test
    fun `shots come upright by their EXIF, are decoded turned and downscaled, and encoded as JPEG`() = runBlocking {
        val turned = shotFor(photo(80, 40, ExifInterface.ORIENTATION_ROTATE_90))!!
        assertEquals(90 to false, turned.rotationDeg to turned.hardToRead)
        val decoded = decodeShot(File(turned.path), turned.rotationDeg, 40)!!
        assertEquals(20 to 40, decoded.width to decoded.height)

        val source = photo(30, 30)
        val gone = File(context.cacheDir, "gone.jpg")
        val copies = { File(context.cacheDir, "photos").listFiles()!!.size }
        val before = copies()
        val picked = importPicked(context, listOf(Uri.fromFile(source), Uri.fromFile(gone)))
        assertEquals(listOf(source.readBytes().size), picked.map { File(it.path).readBytes().size })
        assertEquals(before + 1, copies()) // the unreadable pick leaves no copy

        val encoded = encodePhotos(listOf(turned)).single()
        val bytes = Base64.decode(encoded.data, Base64.NO_WRAP)
        val back = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals("image/jpeg" to (40 to 80), encoded.mimeType to (back.width to back.height))
    }
}
