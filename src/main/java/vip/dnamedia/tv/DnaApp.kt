package vip.dnamedia.tv

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.ClientIdentity
import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.EmbyApi
import vip.dnamedia.tv.core.SupabaseApi
import vip.dnamedia.tv.data.SessionStore
import vip.dnamedia.tv.ext.AccountGuard
import vip.dnamedia.tv.ext.AppInfo
import vip.dnamedia.tv.ui.HomeData
import vip.dnamedia.tv.ui.HomeLoader

/**
 * The application: one session store, one HTTP client and the clients of the Emby server and the
 * cloud, built from the build's settings ([BuildConfig]). A JVM system property of the same name
 * (`dna.emby.url`, `dna.supabase.url`, `dna.supabase.key`, `dna.tvmaze.url`, `dna.itunes.url`)
 * points one of them elsewhere for a run.
 */
class DnaApp : Application() {
    lateinit var session: SessionStore
        private set
    lateinit var http: OkHttpClient
        private set
    lateinit var api: EmbyApi
        private set
    lateinit var supabase: SupabaseApi
        private set
    lateinit var cloud: DnaCloud
        private set

    /** Addresses of the outside catalogues that CatalogSearch asks. */
    lateinit var tvmazeUrl: String
        private set
    lateinit var itunesUrl: String
        private set

    /** Whether the member has a cloud session ([ensureAccount] ends one the cloud refuses). */
    val hasAccount: Boolean get() = session.hasCloud()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var homePreload: Deferred<HomeData>? = null

    override fun onCreate() {
        super.onCreate()
        AccountGuard.attach(this)
        session = SessionStore(this)
        http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val identity = ClientIdentity("DNA Media TV", AppInfo.VERSION_NAME, Build.MODEL ?: "Android TV", session.deviceId())
        api = EmbyApi(setting("dna.emby.url", BuildConfig.EMBY_URL), identity, http) { session.current()?.accessToken }
        supabase = SupabaseApi(
            setting("dna.supabase.url", BuildConfig.SUPABASE_URL),
            setting("dna.supabase.key", BuildConfig.SUPABASE_KEY),
            http,
        ) { session.cloud()?.accessToken }
        cloud = DnaCloud(supabase) { session.cloud()?.userId }
        tvmazeUrl = setting("dna.tvmaze.url", BuildConfig.TVMAZE_URL)
        itunesUrl = setting("dna.itunes.url", BuildConfig.ITUNES_URL)
    }

    private fun setting(name: String, default: String): String = System.getProperty(name) ?: default

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * True with a usable cloud session. An access token that expires within a minute is refreshed
     * first; a refresh the cloud refuses ends the cloud session (false), while a network failure
     * is thrown to the caller.
     */
    suspend fun ensureAccount(): Boolean {
        val c = session.cloud() ?: return false
        // expiresAt is in epoch seconds, as the cloud gives it.
        if (c.expiresAt > System.currentTimeMillis() / 1000 + 60) return true
        return try {
            session.saveCloud(supabase.refresh(c.refreshToken))
            true
        } catch (e: AppError) {
            if (e !is AppError.InvalidCredentials && e !is AppError.Unauthorized && e !is AppError.Rejected) throw e
            session.clearCloud()
            false
        }
    }

    /**
     * Starts loading Home for the signed-in member (during the intro film), with the Emby token of
     * that member frozen, so a later account switch cannot mix into it.
     */
    fun startHomePreload() {
        val s = session.current() ?: return
        AccountGuard.preloadStarted(s)
        val bound = AccountGuard.bindToCurrentAccount(api)
        homePreload = scope.async {
            HomeLoader.load(this@DnaApp, s.userId, bound).also { HomeLoader.prefetchArtwork(this@DnaApp, it) }
        }
    }

    /** Hands the preload over once, and only when it was started for the member signed in now. */
    fun takeHomePreload(): Deferred<HomeData>? {
        val d = homePreload
        homePreload = null
        return d?.takeIf { AccountGuard.preloadMatches(this) }
    }

    companion object {
        fun from(context: Context): DnaApp = context.applicationContext as DnaApp
    }
}
