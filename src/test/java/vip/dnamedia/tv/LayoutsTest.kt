/*
 * Checks that every app layout inflates through its generated view binding. It builds one inflater
 * for the app theme and one for the player theme, then maps each layout id to its binding's
 * inflate function. The map's keys must equal every int field of R.layout, so a new layout with no
 * entry here fails the test. Each layout is then inflated, and failures are gathered rather than
 * stopping at the first.
 */
package vip.dnamedia.tv

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.databinding.*

/**
 * Every layout of R.java inflates through its binding under the app's theme, so a screen that
 * cannot open for want of a resource, a view or a view class fails here.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val app = RuntimeEnvironment.getApplication()
        // Every layout except the player's is inflated under the app theme.
        val themed = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_DnaTv))
        // The player layout gets its own theme, chosen by its id in the inflation loop.
        val player = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_DnaTv_Player))
        // The function references choose each binding's inflate(LayoutInflater) overload, which is
        // the form the map's value type asks for.
        val bindings: Map<Int, (LayoutInflater) -> ViewBinding> = mapOf(
            R.layout.activity_account to ActivityAccountBinding::inflate,
            R.layout.activity_browse to ActivityBrowseBinding::inflate,
            R.layout.activity_details to ActivityDetailsBinding::inflate,
            R.layout.activity_home to ActivityHomeBinding::inflate,
            R.layout.activity_intro to ActivityIntroBinding::inflate,
            R.layout.activity_login to ActivityLoginBinding::inflate,
            R.layout.activity_player to ActivityPlayerBinding::inflate,
            R.layout.activity_requests to ActivityRequestsBinding::inflate,
            R.layout.activity_room to ActivityRoomBinding::inflate,
            R.layout.activity_search to ActivitySearchBinding::inflate,
            R.layout.activity_service to ActivityServiceBinding::inflate,
            R.layout.activity_services to ActivityServicesBinding::inflate,
            R.layout.activity_together to ActivityTogetherBinding::inflate,
            R.layout.item_card_genre to ItemCardGenreBinding::inflate,
            R.layout.item_card_poster to ItemCardPosterBinding::inflate,
            R.layout.item_card_ranked to ItemCardRankedBinding::inflate,
            R.layout.item_card_service to ItemCardServiceBinding::inflate,
            R.layout.item_card_wide to ItemCardWideBinding::inflate,
            R.layout.item_chip to ItemChipBinding::inflate,
            R.layout.item_request_row to ItemRequestRowBinding::inflate,
            R.layout.item_room_row to ItemRoomRowBinding::inflate,
            R.layout.item_row to ItemRowBinding::inflate,
            R.layout.item_season_chip to ItemSeasonChipBinding::inflate,
            R.layout.view_nav to ViewNavBinding::inflate,
            R.layout.view_state to ViewStateBinding::inflate,
            R.layout.view_wordmark to ViewWordmarkBinding::inflate,
        )
        // Each layout that R.java names has its binding here.
        assertEquals(R.layout::class.java.fields.map { it.getInt(null) }.toSet(), bindings.keys)

        // Failures are collected, so one run names every layout that does not inflate.
        val failures = bindings.mapNotNull { (layout, inflate) ->
            runCatching { inflate(if (layout == R.layout.activity_player) player else themed) }
                .exceptionOrNull()?.let { "${app.resources.getResourceEntryName(layout)}: $it" }
        }
        // Comparing with an empty list makes the failure message list every broken layout, each as
        // "entry name: exception".
        assertEquals(emptyList<String>(), failures)
    }
}
