package com.gardetia.munja.ui.notes

/** Maps a lazy list position to the content type of the item at that position. */
class PageRailContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The item at the position is looked up first; an index outside items throws.
   */
  override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
