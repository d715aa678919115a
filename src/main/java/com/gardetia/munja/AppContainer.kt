/*
 * Builds the app's whole object graph at construction time, with properties initialised in
 * declaration order so each dependency exists before the controller that takes it. One shared
 * OkHttp client with base timeouts serves the gateway, feed and mindmap APIs. Practice, notes and
 * slides each get a client derived from it with longer timeouts. Every API gets the gateway URL
 * with trailing slashes trimmed, file-backed stores live under the app's files directory, and
 * every controller receives the same auth session and session store instances.
 */
package com.gardetia.munja

import android.content.Context
import com.gardetia.munja.core.chat.ChatController
import com.gardetia.munja.core.feed.FeedController
import com.gardetia.munja.core.mindmap.MindmapController
import com.gardetia.munja.core.notes.NotesController
import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.ChatCache
import com.gardetia.munja.core.ports.Clock
import com.gardetia.munja.core.ports.FeedApi
import com.gardetia.munja.core.ports.FeedCache
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.MindmapApi
import com.gardetia.munja.core.ports.MindmapCache
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesCache
import com.gardetia.munja.core.ports.PracticeApi
import com.gardetia.munja.core.ports.PracticeStore
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.ports.SlidesCache
import com.gardetia.munja.core.practice.PracticeController
import com.gardetia.munja.core.session.LoginController
import com.gardetia.munja.core.slides.SlidesController
import com.gardetia.munja.data.AndroidClock
import com.gardetia.munja.data.FileChatCache
import com.gardetia.munja.data.FileFeedCache
import com.gardetia.munja.data.FileMindmapCache
import com.gardetia.munja.data.FileNotesCache
import com.gardetia.munja.data.FilePracticeStore
import com.gardetia.munja.data.FileSessionStore
import com.gardetia.munja.data.FileSlidesCache
import com.gardetia.munja.data.FirebaseAuthSession
import com.gardetia.munja.data.OkHttpFeedApi
import com.gardetia.munja.data.OkHttpGatewayApi
import com.gardetia.munja.data.OkHttpMindmapApi
import com.gardetia.munja.data.OkHttpNotesApi
import com.gardetia.munja.data.OkHttpPracticeApi
import com.gardetia.munja.data.OkHttpSlidesApi
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// The gateway URL: the munja.gateway.url setting when set (runs and tests on this machine),
// else the build's own.
private val BASE_URL: String get() = System.getProperty("munja.gateway.url") ?: BuildConfig.MUNJA_GATEWAY_URL

/**
 * Manual dependency wiring: HTTP clients, APIs, caches and controllers for every surface.
 */
class AppContainer(context: Context) {

    /**
     * Base limits are 15 s to connect, 60 s per read, 30 s per write and 90 s for the whole call.
     * The derived clients below start from these values and override only what they set.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()
    val gateway: GatewayApi = OkHttpGatewayApi(
        http, BASE_URL.trimEnd('/')
    )
    val auth: AuthSession = FirebaseAuthSession()
    /**
     * Rooted at filesDir, so the stored session survives app restarts. This one instance is passed
     * to every controller below.
     */
    val sessionStore: SessionStore = FileSessionStore(context.filesDir)
    val chatCache: ChatCache = FileChatCache(context.filesDir)
    val clock: Clock = AndroidClock()

    // Login and chat share the gateway, auth and session store.
    val loginController = LoginController(gateway, auth, sessionStore)

    /**
     * Takes exactly the same gateway, auth and store instances as the login controller, so both
     * controllers work against one session store rather than separate copies.
     */
    val chatController = ChatController(gateway, auth, sessionStore)

    // Feed.
    val feedApi: FeedApi = OkHttpFeedApi(http, BASE_URL.trimEnd('/'))
    val feedCache: FeedCache = FileFeedCache(context.filesDir)
    /**
     * The feed controller reuses the shared auth session and session store, not new instances.
     */
    val feedController = FeedController(feedApi, auth, sessionStore)

    // Mindmap.
    val mindmapApi: MindmapApi = OkHttpMindmapApi(http, BASE_URL.trimEnd('/'))
    val mindmapCache: MindmapCache = FileMindmapCache(context.filesDir)
    val mindmapController = MindmapController(mindmapApi, auth, sessionStore)

    // Practice uses a derived client with a longer read timeout.
    private val practiceHttp: OkHttpClient = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()
    /**
     * This client reads for up to 120 s and allows 150 s per call. Its 15 s connect and 30 s write
     * limits are inherited from the base client.
     */
    val practiceApi: PracticeApi = OkHttpPracticeApi(practiceHttp, BASE_URL.trimEnd('/'))
    val practiceStore: PracticeStore = FilePracticeStore(context.filesDir)
    val practiceController = PracticeController(practiceApi, auth, sessionStore)

    // Notes.
    // A derived client with longer read/write/call timeouts, leaving the shared client untouched.
    private val notesHttp: OkHttpClient = http.newBuilder()
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * Notes requests may read for 150 s, write for 60 s and run 180 s in total, which is double
     * the base call limit. Only the connect limit of 15 s is inherited.
     */
    val notesApi: NotesApi = OkHttpNotesApi(notesHttp, BASE_URL.trimEnd('/'))
    val notesCache: NotesCache = FileNotesCache(context.filesDir)
    val notesController = NotesController(notesApi, auth, sessionStore)

    // Slides.
    // Same timeouts as notes, leaving the shared client untouched.
    private val slidesHttp: OkHttpClient = http.newBuilder()
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * Slides has its own client built with the same values as notes, so changing one client's
     * timeouts leaves the other unaffected.
     */
    val slidesApi: SlidesApi = OkHttpSlidesApi(slidesHttp, BASE_URL.trimEnd('/'))
    val slidesCache: SlidesCache = FileSlidesCache(context.filesDir)
    val slidesController = SlidesController(slidesApi, auth, sessionStore)
}
