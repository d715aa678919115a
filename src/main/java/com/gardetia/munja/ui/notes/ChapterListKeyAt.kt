/*
 * Maps a list index to the key that the key function returns for items[index].
 */
package com.gardetia.munja.ui.notes

import kotlin.jvm.internal.Lambda

public class ChapterListKeyAt(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key.invoke(items[index])

}
