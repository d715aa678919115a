package com.gardetia.munja.ui.notes

import kotlin.jvm.internal.Lambda

public class `CurriculumPickerKt$ChapterStep$lambda$80$lambda$79$lambda$78$$inlined$items$default$3`(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * Maps a list index to the content type of the item at that index, so items of one type can
   * reuse each other's layouts.
   */
  public override fun invoke(index: Int): Any? = contentType.invoke(items[index])

}
