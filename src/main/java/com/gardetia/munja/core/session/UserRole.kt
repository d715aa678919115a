package com.gardetia.munja.core.session

/**
 * Who the signed-in user is, resolved at sign-in.
 */
enum class UserRole {
    Student,
    Teacher;

    /**
     * Lowercased name, so Teacher gives "teacher", which fromWire maps back to Teacher.
     */
    val wire: String get() = name.lowercase()

    /**
     * Parsing trims and ignores case, so " TEACHER " also resolves to Teacher.
     */
    companion object {
        /**
         * Folds the wired `role` string into a role. Only "teacher" maps to [Teacher]; an unknown,
         * absent, or blank value is a student.
         */
        fun fromWire(value: String?): UserRole =
            if (value?.trim()?.lowercase() == "teacher") Teacher else Student
    }
}
