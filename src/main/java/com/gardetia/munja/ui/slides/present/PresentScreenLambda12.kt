/*
 * Stores fifteen presenter arguments and, when invoked as a composable function, passes them with
 * the composer and int to __PresentScreen__body.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import com.gardetia.munja.core.slides.SlideDeck

/** Restarts the presenter body with the captured arguments on recomposition. */
class PresentScreenLambda12(
    val `$scope`: BoxScope,
    val `$run`: PresentRun,
    val `$deck`: SlideDeck,
    val `$peek`: Boolean,
    val `$chromeHidden`: Boolean,
    val `$onExit`: () -> Unit,
    val `$onPage`: (PresentRun) -> Unit,
    val `$onSeek`: (Int) -> Unit,
    val `$onSelect`: (Int) -> Unit,
    val `$onTap`: () -> Unit,
    val `$onPrev`: () -> Unit,
    val `$onNext`: () -> Unit,
    val `$onToggle`: () -> Unit,
    val `$revealFrame`: Int,
    val `$chromeWake`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Argument order must match the constructor's; five fields share the () -> Unit type, so a
   * swapped pair would still compile.
   */
  override operator fun invoke(p1: Composer?, p2: Int): Unit =
      __PresentScreen__body(`$scope`, `$run`, `$deck`, `$peek`, `$chromeHidden`, `$onExit`, `$onPage`,
      `$onSeek`, `$onSelect`, `$onTap`, `$onPrev`, `$onNext`, `$onToggle`, `$revealFrame`,
      `$chromeWake`, p1, p2)
}
