/*
 * Shows genre names as cards in a RecyclerView, and a click on a card passes that card's genre
 * name to the onClick callback. submit replaces the whole list and redraws it.
 */
package vip.dnamedia.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.RailStyle

class GenreAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<GenreAdapter.Holder>() {
    private val genres = mutableListOf<String>()

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until submit is called again.
     */
    fun submit(list: List<String>) {
        genres.clear(); genres.addAll(list); notifyDataSetChanged()
    }

    override fun getItemCount() = genres.size

    // Home's rails share one pool keyed by RailStyle, so genre cards must not take a card's type.
    override fun getItemViewType(position: Int) = RailStyle.GENRE.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card_genre, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val g = genres[position]
        holder.title.text = g
        // Rebinding sets a new listener each time, so a recycled holder reports the genre it shows
        // now.
        holder.itemView.setOnClickListener { onClick(g) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }
}
