package vip.dnamedia.tv.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import vip.dnamedia.tv.DnaApp

/**
 * Boot router. Goes to the intro when the ident is bundled, otherwise hands
 * off to Login or Home based on whether a Session exists.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIdentifier returns 0 when no raw resource has this name. The intro wins over the
        // sign-in check.
        val hasIdent = resources.getIdentifier("dna_ident", "raw", packageName) != 0
        val signedIn = DnaApp.from(this).session.isSignedIn()
        val next: Class<*> = when {
            hasIdent -> IntroActivity::class.java
            signedIn -> HomeActivity::class.java
            else -> LoginActivity::class.java
        }
        // Clearing the task keeps this router off the back stack.
        startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
        // No transition animation, so the router screen is never visibly shown.
        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }
}
