/*
 * A content-type function that returns null for every item it receives.
 */
package com.gardetia.munja.ui.notes

import kotlin.jvm.internal.Lambda

public object ChapterListNoContentType :
    Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
