/*
 * Lists the bookmarks of one audiobook, each row showing the bookmark name with its section and
 * time, and a divider under every row except the last. Taps on the row or its icon go to one
 * BookmarkClickListener with the tapped view and the row position. BookmarkItemClickListener tells
 * them apart by view id.
 */
package app.audiobook.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import audiobook.realmdata.BookmarkDataRealm;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Collections;
import java.util.List;

import sanity.freeaudiobooks.R;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

  private List<BookmarkDataRealm> bookmarks = Collections.EMPTY_LIST;
  private BookmarkClickListener listener;
  private Context context;
  private LayoutInflater inflater;

  public BookmarkAdapter(Context context, List<BookmarkDataRealm> list) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    // The list is kept by reference. The bookmark listeners change it in place and then call
    // notifyDataSetChanged.
    this.bookmarks = list;
  }

  @Override public int getItemCount() {
    // A null list gives zero rows instead of a crash.
    return bookmarks == null ? 0 : bookmarks.size();
  }

  @Override public void onBindViewHolder(BookmarkViewHolder bookmarkViewHolder, int position) {
    BookmarkDataRealm bookmark = bookmarks.get(position);

    bookmarkViewHolder.nameView.setText(bookmark.getName());
    // time is formatted as minutes and seconds: 125 gives "02:05". Minutes are not wrapped into
    // hours, so 3725 gives "62:05".
    long time = bookmark.getUserAudiobookData().getTime();
    String timeText = String.format("%02d:%02d", time / 60, time % 60);
    // The section number is shown 1-based over the section count: sectionNum 2 in a 10-section
    // book at time 125 reads "3/10 - 02:05".
    String text = (bookmark.getUserAudiobookData().getSectionNum() + 1) + "/" +
        bookmark.getUserAudiobookData().getAudiobookData().getSections().size() +
        " - " + timeText;
    bookmarkViewHolder.timeView.setText(text);

    // The divider is set both ways because recycled holders move between the last row and other
    // rows.
    if (bookmarks.size() - 1 == position) {
      bookmarkViewHolder.lastDivider.setVisibility(View.GONE);
    } else {
      bookmarkViewHolder.lastDivider.setVisibility(View.VISIBLE);
    }
  }

  @Override public BookmarkViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = inflater.inflate(R.layout.item_bookmark, viewGroup, false);
    return new BookmarkViewHolder(view);
  }

  class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameView;
    private TextView timeView;
    private IconicsImageView bookmarkIcon;
    private View lastDivider;
    private RelativeLayout rowContainer;

    public BookmarkViewHolder(View view) {
      super(view);
      nameView = (TextView) view.findViewById(R.id.bookmark_text);
      timeView = (TextView) view.findViewById(R.id.time);
      bookmarkIcon = (IconicsImageView) view.findViewById(R.id.info);
      lastDivider = view.findViewById(R.id.divider_last);
      rowContainer = (RelativeLayout) view.findViewById(R.id.rowContainer);

      bookmarkIcon.setOnClickListener(this);
      // Both the icon and the row root report here, passing the clicked view so the listener can
      // switch on its id.
      view.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
      if (listener != null) {
        listener.onItemClick(view, getAdapterPosition());
      }
    }
  }

  public interface BookmarkClickListener {
    void onItemClick(View view, int position);
  }

  public void setOnItemClickListener(BookmarkClickListener listener) {
    this.listener = listener;
  }
}
