/*
 * Binds a list of books to pages inflated from item_home_book. Each holder sets its click handler
 * once, when it is created, and that handler looks up the current listener at click time, so a
 * listener set after the holders exist still receives clicks.
 */
package app.audiobook.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audiobook.realmdata.AudiobookDataRealm
import com.squareup.picasso.Picasso
import sanity.freeaudiobooks.R

/**
 * The pages of the home screen's book carousel: cover, title and author of each book.
 */
class AudiobookListAdapter(private val context: Context, private val audiobooks: List<AudiobookDataRealm>) :
    RecyclerView.Adapter<AudiobookListAdapter.PageHolder>() {
    /**
     * Read on each click, so it can be set or replaced at any time; while it is null, clicks do
     * nothing.
     */
    private var listener: ((View, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(LayoutInflater.from(context).inflate(R.layout.item_home_book, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val book = audiobooks[position]
        holder.title.text = book.title
        holder.author.text = book.author
        // Picasso replaces any earlier request into this ImageView, so a recycled page does not
        // end up with a previous book's cover; default_cover shows while loading.
        Picasso.get().load(book.coverUrl).placeholder(R.drawable.default_cover).into(holder.cover)
    }

    override fun getItemCount(): Int = audiobooks.size

    inner class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val author: TextView = view.findViewById(R.id.author)
        val cover: ImageView = view.findViewById(R.id.cover)

        init {
            // adapterPosition is read at click time, so it follows inserts and moves; during an
            // update it can be RecyclerView.NO_POSITION (-1), which is passed on as is.
            view.setOnClickListener { listener?.invoke(it, adapterPosition) }
        }
    }
}
