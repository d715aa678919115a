/*
 * Checks PhotoMath's pure helpers: rotation and mirroring for orientation codes 1 to 8,
 * subsampling, fitting within a box, angle normalisation and the hard-to-read test.
 */
package com.gardetia.munja.ui.notes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesPhotosTest {
    @Test
    fun `the rotation rules, subsampling and fitting`() {
        assertEquals(listOf(0, 0, 180, 180, 270, 90, 90, 270), (1..8).map { PhotoMath.rotationFor(it) })
        assertEquals(listOf(2, 4, 5, 7), (1..8).filter { PhotoMath.isMirrored(it) })
        assertEquals(2 to 1, PhotoMath.sampleSize(4000, 3000) to PhotoMath.sampleSize(1000, 800))
        // 4000x3000 fits to 1280x960, keeping 4:3, while 300x200 is left as it is.
        assertEquals(PhotoSize(1280, 960) to PhotoSize(300, 200), PhotoMath.fit(4000, 3000) to PhotoMath.fit(300, 200))
        assertEquals(270, PhotoMath.normalise(-90))
        assertTrue(PhotoMath.hardToRead(0.1f, 1f) && PhotoMath.hardToRead(0.5f, 0f) && !PhotoMath.hardToRead(0.5f, 1f))
    }
}
