/*
 * Maps a list index to the content type that contentType returns for items[index].
 */
package com.gardetia.munja.ui.notes

import kotlin.jvm.internal.Lambda

public class ChapterListContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType.invoke(items[index])

}
