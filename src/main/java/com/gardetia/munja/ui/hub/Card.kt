/*
 * Pairs two strings, q and a, in a file-private data class.
 */
package com.gardetia.munja.ui.hub

private data class Card(val q: String, val a: String)
