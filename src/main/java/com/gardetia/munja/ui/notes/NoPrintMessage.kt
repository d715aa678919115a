/*
 * Returns a fixed notice saying the tablet has no printing service.
 */
package com.gardetia.munja.ui.notes

private suspend fun noPrintMessage(): String {
    return "No printing service on this tablet."
}
