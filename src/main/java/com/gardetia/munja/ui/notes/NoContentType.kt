package com.gardetia.munja.ui.notes

/** Default content type for lazy list items: none. */
object NoContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so all items share one content type.
   */
  override operator fun invoke(item: Any?): Any? = null
}
