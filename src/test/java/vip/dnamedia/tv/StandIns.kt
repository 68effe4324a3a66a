package vip.dnamedia.tv

import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import vip.dnamedia.tv.core.Session

/**
 * The stand-in servers of stubs/ on free ports for one test class (a @ClassRule), with the app's
 * settings pointed at them: DnaApp reads them when Robolectric creates it for each test.
 */
class StandIns : ExternalResource() {
    private var process: Process? = null

    override fun before() {
        val ports = List(4) { ServerSocket(0).use { it.localPort } }
        val p = ProcessBuilder(
            "python3", "stubs/serve.py", "--quiet", "--emby-port", "${ports[0]}", "--supabase-port", "${ports[1]}",
            "--tvmaze-port", "${ports[2]}", "--itunes-port", "${ports[3]}",
        ).redirectErrorStream(true).start()
        process = p
        // serve.py prints its addresses, then this line once every server listens.
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("the stand-ins did not start")
            if (line.startsWith("Ctrl-C")) break
        }
        listOf("emby", "supabase", "tvmaze", "itunes").forEachIndexed { i, name ->
            System.setProperty("dna.$name.url", "http://127.0.0.1:${ports[i]}")
        }
    }

    override fun after() {
        listOf("emby", "supabase", "tvmaze", "itunes").forEach { System.clearProperty("dna.$it.url") }
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        const val AVA = "ava@dnamedia.test"
        const val AVA_PASSWORD = "ava-password"

        /** Signs a member of the stand-ins' data in to Emby and the cloud, as LoginActivity does. */
        fun signIn(email: String = AVA, password: String = AVA_PASSWORD) = runBlocking {
            val app = DnaApp.from(RuntimeEnvironment.getApplication())
            val auth = app.api.authenticate(email, password)
            app.session.save(Session(auth.accessToken, auth.user.id, auth.user.name, auth.serverId))
            app.session.saveCloud(app.supabase.signIn(email, password))
        }
    }
}

/** A MockWebServer for one test class (a @ClassRule), with the app's [settings] addresses pointed at it. */
class MockServer(private vararg val settings: String) : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        settings.forEach { System.setProperty("dna.$it.url", server.url("/").toString().trimEnd('/')) }
    }

    override fun after() {
        settings.forEach { System.clearProperty("dna.$it.url") }
        server.shutdown()
    }
}

/**
 * Runs the main looper, moving its clock with the real one, until [cond] holds: network work runs
 * on other threads and posts its results back to the main thread.
 */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}
