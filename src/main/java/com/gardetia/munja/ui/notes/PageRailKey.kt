package com.gardetia.munja.ui.notes

/** Maps a lazy list position to the key of the item at that position. */
class PageRailKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The key is computed from the item, not the position; an index outside items throws.
   */
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
