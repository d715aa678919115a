package com.gardetia.munja.data

import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.core.ports.MindmapGenerateOutcome
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpMindmapApiTest {
    @Test
    fun `a mind map of the topic has every category, and a topic without words is out of scope`() = runBlocking {
        val token = StandIns.login().idToken
        val api = OkHttpMindmapApi(StandIns.http, StandIns.gateway().url)
        val map = (api.generate(token, "The water cycle") as MindmapGenerateOutcome.Ok).map
        assertEquals("The water cycle", map.topic)
        assertEquals(Category.entries.toSet(), map.branches.map { it.category }.toSet())
        assertTrue(map.branches.all { it.leaves.isNotEmpty() })
        assertTrue(api.generate(token, "?!") is MindmapGenerateOutcome.OutOfScope)
    }
}
