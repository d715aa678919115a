/*
 * Holds a toast's text with an integer id; equality compares both fields.
 */
package com.gardetia.munja.ui.teacher

data class LockedToast(val id: Int, val text: String)
