/*
 * Shows each audiobook as a card with its title, author and cropped cover, and inside each card a
 * nested list of that audiobook's bookmarks. Every bind builds a fresh BookmarkAdapter over the
 * audiobook's own bookmark list. It also attaches a BookmarkItemClickListener that carries this
 * adapter, the same list and the nested adapter. Through these, the bookmark menu code can reach
 * the context, change the list in place and report deletions through BookmarkDeletedListener.
 */
package app.audiobook.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.BookmarkDataRealm;

import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import sanity.freeaudiobooks.R;

public class AudiobookCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<AudiobookDataRealm> audiobooks = Collections.EMPTY_LIST;
	private LayoutInflater inflater;
	/**
	 * Package-private so the bookmark click, menu and rename listeners can start activities and
	 * build dialogs from it.
	 */
	Context context;
	/**
	 * Read by BookmarkMenuListener after a bookmark is deleted. It may stay null, which that code
	 * checks before calling it.
	 */
	BookmarkDeletedListener listener;

  public AudiobookCardAdapter(Context context, List<AudiobookDataRealm> audiobooks) {
    inflater = LayoutInflater.from(context);
		this.context = context;
    this.audiobooks = audiobooks;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.item_audiobook_card, parent, false);
		return new AudiobookCardViewHolder(view);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		AudiobookDataRealm audiobook = audiobooks.get(position);
		AudiobookCardViewHolder holder = (AudiobookCardViewHolder) viewHolder;

		holder.titleView.setText(audiobook.getTitle());
		holder.authorView.setText(audiobook.getAuthor());
		Picasso.get().load(audiobook.getCoverUrl())
				.placeholder(R.drawable.default_cover)
				.fit()
				.centerCrop()
				.into(holder.coverView);

		// The same list object goes to both the nested adapter and its click listener. Removals
		// and reloads done by the listeners therefore show up after notifyDataSetChanged on that
		// adapter.
		List<BookmarkDataRealm> list = audiobook.getBookmarkList();
		BookmarkAdapter adapter = new BookmarkAdapter(context, list);
		// A new layout manager and adapter are set on every bind, so a recycled card never keeps
		// the bookmarks of the audiobook it showed before.
		holder.bookmarksView.setLayoutManager(new LinearLayoutManager(context));
		holder.bookmarksView.setAdapter(adapter);
		adapter.setOnItemClickListener(new BookmarkItemClickListener(this, list, audiobook, adapter));
  }

  @Override
  public int getItemCount() {
    return audiobooks.size();
  }

	public interface CardLongClickCallback {
	}

	public interface CardClickCallback {
	}

	public class AudiobookCardViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		private TextView titleView;
		private TextView authorView;
		private ImageView coverView;
		private RecyclerView bookmarksView;
		private CardView cardView;

		public AudiobookCardViewHolder(View itemView) {
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.card);
			coverView = (ImageView) itemView.findViewById(R.id.card_cover);
			authorView = (TextView) itemView.findViewById(R.id.card_author);
			titleView = (TextView) itemView.findViewById(R.id.card_title);
			bookmarksView = (RecyclerView) itemView.findViewById(R.id.recyclerView);


			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override public void onClick(View view) {
			if (getAdapterPosition() < 0) {
				return;
			}
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	}

	public void setOnBookmarkDeletedListener(BookmarkDeletedListener listener){
		this.listener = listener;
	}

	public interface BookmarkDeletedListener {
		/**
		 * position is the bookmark's index within its card's list, not the card's position in this
		 * adapter.
		 */
		void onBookmarkDeleted(int position);
	}


}
