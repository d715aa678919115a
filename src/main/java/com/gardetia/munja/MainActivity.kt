/*
 * Hosts the app's Compose UI and shows one top-level screen chosen from the app model's route
 * flow. It takes the shared container from the application object, builds an AppViewModel from its
 * session store and auth, and recomposes whenever the route changes. Login, the demo buttons, and
 * session expiry or logout all report back to that model, which emits the next route. The theme
 * tier follows the route: junior for loading and login, grade-based for students, senior for
 * teachers.
 */
package com.gardetia.munja

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.UserRole
import com.gardetia.munja.core.theme.GradeTheme
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.login.LoginScreen
import com.gardetia.munja.ui.login.LoginViewModel
import com.gardetia.munja.ui.shell.AppShell
import com.gardetia.munja.ui.teacher.TeacherShell
import com.gardetia.munja.ui.theme.MunjaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only succeeds when the running Application is MunjaApplication; its onCreate
        // runs before any activity's, so container is already set here.
        val container = (application as MunjaApplication).container
        setContent {
            // The initializer form keeps one AppViewModel per activity across configuration
            // changes, so the route survives rotation instead of resolving again.
            val model: AppViewModel = viewModel { AppViewModel(container.sessionStore, container.auth) }
            // Each new route emitted by the model recomposes this block and switches branch; the
            // when covers every case of the sealed Route.
            when (val route = model.route.collectAsState().value) {
                // While the session resolves, show only the neutral theme.
                Route.Loading -> MunjaTheme(ThemeTier.Junior) {}
                Route.Login -> MunjaTheme(ThemeTier.Junior) {
                    // A successful login passes the issued session up to the app model.
                    val loginModel: LoginViewModel = viewModel {
                        LoginViewModel(container.loginController, model::onLoggedIn)
                    }
                    LoginScreen(
                        vm = loginModel,
                        // Demo logins for the student and teacher shells.
                        onDemo = {
                            model.onLoggedIn(
                                Session(studentId = "MUN-1000", displayName = "Kiran", grade = 9, idToken = "demo"),
                            )
                        },
                        onTeacherDemo = {
                            model.onLoggedIn(
                                Session(
                                    studentId = "teacher.demo",
                                    displayName = "Meera",
                                    grade = 7,
                                    idToken = "demo",
                                    role = UserRole.Teacher,
                                ),
                            )
                        },
                    )
                }
                is Route.Chat -> MunjaTheme(GradeTheme.tierFor(route.session.grade)) {
                    AppShell(session = route.session, container = container, onExpired = model::onExpiredOrLogout)
                }
                is Route.Teacher -> MunjaTheme(ThemeTier.Senior) {
                    TeacherShell(session = route.session, container = container, onExpired = model::onExpiredOrLogout)
                }
            }
        }
    }
}
