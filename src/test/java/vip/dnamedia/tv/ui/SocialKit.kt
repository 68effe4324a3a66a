package vip.dnamedia.tv.ui

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.robolectric.shadows.ShadowDialog
import vip.dnamedia.tv.BuildConfig
import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.SupabaseApi
import vip.dnamedia.tv.waitUntil

/** What the social screens' tests share: dialogs, shown texts, and another member acting on the cloud. */
internal object SocialKit {
    /** The dialog on screen, waiting for one. */
    private fun dialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Picks item [index] of the list dialog on screen. */
    fun pick(index: Int) = dialog().listView.performItemClick(null, index, index.toLong())

    /** Types [text] into the dialog's field and presses its positive button. */
    fun confirm(text: String? = null) = dialog().run {
        text?.let { (window!!.decorView.findViewByType(EditText::class.java))!!.setText(it) }
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The first text field on [a]'s screen. */
    fun field(a: Activity): EditText = a.window.decorView.findViewByType(EditText::class.java)!!

    private fun <T : View> View.findViewByType(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewByType(type) }
        else -> null
    }

    /** Clicks the view that shows [text] on [a]'s screen, or the row around it. */
    fun click(a: Activity, text: String) {
        var v: View? = find(a.window.decorView, text) ?: error("\"$text\" is not on screen")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    private fun find(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView -> v.takeIf { it.text.toString() == text }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Every text shown on [a]'s screen, in order. */
    fun shown(a: Activity) = texts(a.window.decorView)

    /** The texts shown under [v], in order. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Another member signed in to the cloud stand-in, outside the app. */
    class Member(email: String, password: String) {
        private val api = SupabaseApi(
            System.getProperty("dna.supabase.url")!!, System.getProperty("dna.supabase.key") ?: BuildConfig.SUPABASE_KEY,
            OkHttpClient(),
        ) { token }
        private val token: String
        val id: String
        val cloud: DnaCloud

        init {
            val s = runBlocking { api.signIn(email, password) }
            token = s.accessToken
            id = s.userId
            cloud = DnaCloud(api) { id }
        }

        fun rpc(name: String, vararg args: Pair<String, String>) =
            runBlocking { api.rpc(name, JsonObject(args.associate { (k, v) -> k to JsonPrimitive(v) })) }
    }
}
