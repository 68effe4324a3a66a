/*
 * Binds a list of Emby items into cards of one shape, where the adapter's kind chooses the layout,
 * the artwork size and how the title and subtitle are built. The item list changes only through
 * submit, which replaces it, and append, which adds to its end. Each bind fills a recycled holder:
 * text, rank, progress and watched mark, then artwork through Coil, with a title that shows when
 * there is no artwork. It also sets the click and focus callbacks for the bound item.
 */
package vip.dnamedia.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.load
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.ImageUrls
import vip.dnamedia.tv.core.ServiceBrands

/** The card shapes; the order matches [vip.dnamedia.tv.core.RailStyle], whose ordinals key the shared pools. */
enum class CardKind { POSTER, WIDE, RANKED, SERVICE }

/** One rail or grid of item cards of a single [kind]. */
class CardAdapter(
    private val images: ImageUrls,
    private val kind: CardKind,
    private val onClick: (EmbyItem) -> Unit,
    private val onFocus: ((EmbyItem) -> Unit)? = null,
) : RecyclerView.Adapter<CardAdapter.Holder>() {

    /**
     * The adapter's own copy of the items, so later changes to the caller's list do not reach the
     * cards.
     */
    private val items = mutableListOf<EmbyItem>()

    /**
     * Replacing the whole list gives no change ranges, so every visible card is bound again.
     */
    fun submit(list: List<EmbyItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    fun append(list: List<EmbyItem>) {
        val start = items.size
        items.addAll(list)
        // Only the new positions are announced: with 20 items, appending 10 inserts positions 20
        // to 29, and an empty list inserts nothing.
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Gives null instead of throwing for a position outside the list, such as -1.
     */
    fun item(position: Int): EmbyItem? = items.getOrNull(position)

    override fun getItemCount() = items.size

    // Rails share one recycled pool, so each kind needs its own view type.
    override fun getItemViewType(position: Int) = kind.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The layout is chosen from the adapter's kind, which agrees with viewType because the
        // view type is that kind's ordinal.
        val layout = when (kind) {
            CardKind.POSTER -> R.layout.item_card_poster
            CardKind.WIDE -> R.layout.item_card_wide
            CardKind.RANKED -> R.layout.item_card_ranked
            CardKind.SERVICE -> R.layout.item_card_service
        }
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        // Episodes lead with their show, as the home hero does.
        val title = when {
            // A service card is titled by the collection's display name, whether or not the item
            // is an episode.
            kind == CardKind.SERVICE -> serviceName(item.name)
            item.isEpisode -> item.seriesName ?: item.name
            else -> item.name
        }
        holder.title.text = title
        holder.subtitle.text = when {
            // Shows the collection's child count, or nothing when the count is null.
            kind == CardKind.SERVICE -> item.childCount?.let { ctx.getString(R.string.service_count, it.toString()) }
            // The episode code and the episode's own name are joined by a dot, and whichever is
            // null is left out.
            item.isEpisode -> listOfNotNull(item.episodeCode, item.name).joinToString(" · ")
            else -> item.productionYear?.toString()
        }.orEmpty()
        // Ranks are 1-based, so position 0 shows "1". Only layouts that have a rank view show it.
        holder.rank?.text = (position + 1).toString()

        holder.progress?.let { bar ->
            val pct = item.progressPercent
            bar.isVisible = pct != null
            // Resets the bar to 0 when there is no progress, so a recycled holder does not keep
            // the last item's value.
            bar.progress = pct ?: 0
        }
        // A null userData or a null played hides the mark, just as false does.
        holder.watched?.isVisible = item.userData?.played == true

        // The title stands in for the artwork while there is none, or when it fails to load.
        holder.fallbackTitle.text = title
        // Wide and service cards use the thumb image, and poster and ranked cards use the poster.
        val url = when (kind) {
            CardKind.WIDE, CardKind.SERVICE -> images.thumb(item)
            else -> images.poster(item)
        }
        // Set on every bind because holders are recycled. A successful load never hides it again,
        // so only the error listener can change it after this line.
        holder.fallbackTitle.isVisible = url == null
        holder.image.load(url) {
            crossfade(true)
            listener(onError = { _, _ -> holder.fallbackTitle.isVisible = true })
        }

        // Set again on each bind so the callbacks use this item and not the holder's previous one.
        holder.itemView.setOnClickListener { onClick(item) }
        // Only gaining focus is reported. Losing it does nothing.
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus?.invoke(item) }
    }

    /**
     * Finds the views once per inflated layout. findViewById gives null for the optional views
     * that a layout lacks.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val fallbackTitle: TextView = view.findViewById(R.id.fallbackTitle)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        // Only some layouts carry these.
        val progress: ProgressBar? = view.findViewById(R.id.progress)
        val watched: View? = view.findViewById(R.id.watched)
        val rank: TextView? = view.findViewById(R.id.rank)
    }

    /**
     * Lets code outside the adapter use the same service names without an adapter instance.
     */
    companion object {
        /** The name a service collection is shown under. */
        fun serviceName(raw: String): String = ServiceBrands.displayName(raw)
    }
}
