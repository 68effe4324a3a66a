package vip.dnamedia.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeRow
import vip.dnamedia.tv.core.ImageUrls

/**
 * Renders a stack of horizontal [HomeRow]s. Each row is its own nested
 * HorizontalGridView holding poster cards.
 */
class RailsAdapter(
    private val images: ImageUrls,
    private val onOpen: (EmbyItem) -> Unit,
    private val onFocus: ((EmbyItem) -> Unit)? = null,
) : RecyclerView.Adapter<RailsAdapter.Holder>() {

    private val data = mutableListOf<HomeRow>()

    /** One pool shared by all row grids. */
    private val pool = RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 24) }

    /**
     * Copies the list and rebinds every row, so later changes to the caller's list are not seen.
     */
    fun submit(list: List<HomeRow>) { data.clear(); data.addAll(list); notifyDataSetChanged() }

    /**
     * Null for any out-of-range position, such as RecyclerView.NO_POSITION (-1).
     */
    fun row(position: Int): HomeRow? = data.getOrNull(position)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        val grid = v.findViewById<HorizontalGridView>(R.id.rowGrid)
        // Share card views across rows and keep a small off-screen cache.
        grid.setRecycledViewPool(pool)
        grid.setItemViewCacheSize(2)
        grid.alignToStart(grid.paddingStart)
        // Pin the row height to one poster card plus its label.
        val res = parent.resources
        grid.fixRowHeight(
            res.getDimensionPixelSize(R.dimen.card_poster_height) +
                res.getDimensionPixelSize(R.dimen.card_label_height),
        )
        // Each row holder keeps this one CardAdapter for its lifetime, and binding only resubmits
        // items.
        val cards = CardAdapter(images, CardKind.POSTER, onOpen, onFocus)
        grid.adapter = cards
        return Holder(v, grid, cards)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = data[position]
        holder.title.text = row.title
        // A null kicker becomes an empty string, so a recycled holder never keeps the previous
        // row's text.
        holder.kicker.text = row.kicker.orEmpty()
        // Hide the kicker for rows without one.
        holder.kicker.visibility =
            if (row.kicker.isNullOrBlank()) View.GONE else View.VISIBLE
        // A recycled holder shows the new row's cards because its adapter is resubmitted on every
        // bind.
        holder.adapter.submit(row.items)
    }

    class Holder(
        view: View,
        val grid: HorizontalGridView,
        val adapter: CardAdapter,
    ) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val kicker: TextView = view.findViewById(R.id.rowKicker)
    }
}
