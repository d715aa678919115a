package com.gardetia.munja.data

import com.gardetia.munja.core.ports.PracticeGenerateOutcome
import com.gardetia.munja.core.ports.PracticeTopicsOutcome
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpPracticeApiTest {
    @Test
    fun `practice lists the grade's topics and builds a quiz of every question type on a topic`() = runBlocking {
        val token = StandIns.login().idToken
        val api = OkHttpPracticeApi(StandIns.http, StandIns.gateway().url)
        val subjects = (api.topics(token) as PracticeTopicsOutcome.Ok).subjects
        assertTrue(subjects.isNotEmpty() && subjects.all { it.chapters.isNotEmpty() })
        val quiz = (api.generate(token, "Acids and bases", 8, Difficulty.MIXED) as PracticeGenerateOutcome.Ok).quiz
        assertEquals(8, quiz.questions.size)
        assertEquals(4, quiz.questions.map { it::class }.toSet().size)
        val mcq = quiz.questions.filterIsInstance<PracticeQuestion.Mcq>().first()
        assertEquals("Acids", mcq.options[mcq.correctIndex])
        assertTrue(api.generate(token, "?!", 5, Difficulty.EASY) is PracticeGenerateOutcome.OutOfScope)
    }
}
