package com.gardetia.munja.core.ports

/** Persists practice records per student. */
interface PracticeStore {
    /**
     * Returns all saved practice records for the given student.
     */
    suspend fun list(studentId: String): List<PracticeRecord>
    suspend fun save(studentId: String, record: PracticeRecord)
}
