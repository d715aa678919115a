/*
 * Holds one cached composable lambda for a lazy list item that shows IntroBubble, exposed through
 * a field and a getter. When invoked, it skips if the changed mask marks its inputs as unchanged
 * and the composer permits skipping. Otherwise it calls IntroBubble, wrapped in trace events when
 * tracing is on.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public object `ComposableSingletons$RefineDrawerKt` {
  @JvmField
  public var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(2056909615, false) {
      `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    val `$dirty` = `$changed`
    val `tmp0_iw`: Int = `$dirty`
    // Skip when the parameters are unchanged and the composer allows skipping
    if ((`tmp0_iw` and 0x11 != 16 ||
          !`$composer`.skipping)) {
      if (isTraceInProgress()) {
        traceEventStart(2056909615, `$dirty`, -1, "com.gardetia.munja.ui.notes.ComposableSingletons\$RefineDrawerKt.lambda-1.<anonymous> (RefineDrawer.kt:306)")
      }
      IntroBubble(`$composer`, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Keeps the content already composed for this group.
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  @JvmName(name = "getLambda_1\$app_release")
  public fun getLambda_1(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_1
  }
}
