/*
 * Stores every argument of one loginScreenContent call so that the same content can be composed
 * again later. Invoking it with a composer replays that call using the stored values. The three
 * stored flag integers go in as the first three change masks, and the Int given to invoke becomes
 * the fourth.
 */
package com.gardetia.munja.ui.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composer

/** Calls [loginScreenContent] again with the captured arguments and the given composer. */
class LoginScreenLambda10(
    val intro: Animatable<Float, AnimationVector1D>,
    val offset: Float,
    val state: LoginUiState,
    val studentId: String,
    val onStudentIdChange: (String) -> Unit,
    val password: String,
    val onPasswordChange: (String) -> Unit,
    val enabled: Boolean,
    val onSubmit: () -> Unit,
    val onForgotId: () -> Unit,
    val onForgotPassword: () -> Unit,
    val onSignUp: () -> Unit,
    val visible: Boolean,
    val scale: Float,
    val flags: Int,
    val flags1: Int,
    val flags2: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * The nullable Composer and Int are passed straight through without any null check.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int?
    ) {
        // Some fields are renamed here: offset feeds pxOff, visible feeds showSwLabel and scale
        // feeds swFade.
        loginScreenContent(
            intro = intro,
            pxOff = offset,
            state = state,
            studentId = studentId,
            onStudentIdChange = onStudentIdChange,
            password = password,
            onPasswordChange = onPasswordChange,
            enabled = enabled,
            onSubmit = onSubmit,
            onForgotId = onForgotId,
            onForgotPassword = onForgotPassword,
            onSignUp = onSignUp,
            showSwLabel = visible,
            swFade = scale,
            `$changed` = flags,
            `$changed1` = flags1,
            `$changed2` = flags2,
            `$composer` = composer,
            `$changed3` = changed,
        )
    }
}
