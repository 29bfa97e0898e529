/*
 * Binds a list of audiobooks into rows that show the title, author, site and cover, with an
 * optional progress bar taken from a second list of per-user data. The adapter creates one holder
 * type and fills it in onBindViewHolder. The holder forwards taps on the row, the info icon and
 * the sections icon to a single OnItemClickListener, passing the tapped view so the listener can
 * tell them apart. The progress flag and the user list are set from outside through their setters.
 */
package app.audiobook.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.UserAudiobookDataRealm;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import sanity.freeaudiobooks.R;

public class AudiobookAdapter
    extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

  /**
   * Replaced by the list given to the constructor. The adapter keeps that reference, so
   * getItemCount follows changes its owner makes to the list.
   */
  private List<AudiobookDataRealm> audiobooks = Collections.EMPTY_LIST;
  private List<UserAudiobookDataRealm> userAudiobooks;
  private LayoutInflater inflater;
  private Context context;
  private OnItemClickListener listener;

  /**
   * When true, each bound row reads its progress from userAudiobooks at the same position.
   */
  private boolean showProgress;
  
  public interface ItemActionCallback {

  }

  public AudiobookAdapter(Context context, List<AudiobookDataRealm> audiobooks) {
    inflater = LayoutInflater.from(context);
    this.context = context;
    this.audiobooks = audiobooks;
  }

  @Override
  public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.item_audiobook, parent, false);
    return new AudiobookViewHolder(view);
  }

  @Override
  public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int position) {

    // getItemViewType returns 0 for every position, so every row goes on to the binding below.
    if (getItemViewType(position) != 0){
      return;
    }

    AudiobookViewHolder holder = (AudiobookViewHolder) viewHolder;
    AudiobookDataRealm audiobook = audiobooks.get(position);

    holder.titleView.setText(audiobook.getTitle());
    holder.authorView.setText(audiobook.getAuthor());
    holder.siteView.setText(audiobook.getSite());

    // Requires setUserAudiobooks to have been given a list with an entry at every position of
    // audiobooks. Each row's bar shows that entry's complete percentage.
    if (showProgress) {
      holder.progressBar.setVisibility(View.VISIBLE);
      holder.progressBar.setProgress(userAudiobooks.get(position).getCompletePercentage());
    }

    // Rows whose description is exactly "moreView" get an invisible info icon. INVISIBLE still
    // reserves the icon's space, unlike GONE, so the row layout does not shift.
    if (audiobook.getDescription() != null && audiobook.getDescription().equals("moreView")) {
      holder.infoView.setVisibility(View.INVISIBLE);
    } else {
      holder.infoView.setVisibility(View.VISIBLE);
    }

    // Picasso shows default_cover until the cover loads, then scales the image to the view's size,
    // which the holder fixed at 100dp.
    Picasso.get()
        .load(audiobook.getCoverUrl())
        .placeholder(R.drawable.default_cover)
        .fit()
        .into(holder.coverView);

    // The sections icon shows only for a non-null, non-empty section list. The early return keeps
    // the GONE below from undoing it.
    if (audiobook.getSections() != null) {
      if (!audiobook.getSections().isEmpty()) {
        holder.sectionsView.setVisibility(View.VISIBLE);
        return;
      }
    }

    holder.sectionsView.setVisibility(View.GONE);
  }

  private class AudiobookViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {

    private final TextView titleView;
    private final TextView authorView;
    private final TextView siteView;
    private final ImageView coverView;
    private final IconicsImageView infoView;
    private final IconicsImageView sectionsView;
    private final ProgressBar progressBar;

    AudiobookViewHolder(View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.title);
      authorView = (TextView) itemView.findViewById(R.id.author);
      siteView = (TextView) itemView.findViewById(R.id.site);

      coverView = (ImageView) itemView.findViewById(R.id.cover);
      // Converts 100dp to pixels for a square cover: at density 2.0 that is 200 by 200, and at 1.5
      // it is 150. The int cast drops any fraction.
      coverView.getLayoutParams().height = (int) (100 * context.getResources().getDisplayMetrics().density);
      coverView.getLayoutParams().width = (int) (100 * context.getResources().getDisplayMetrics().density);
      infoView = (IconicsImageView) itemView.findViewById(R.id.info);
      // The row, the info icon and the sections icon all share this holder as their listener, so
      // onClick receives whichever of them was tapped.
      infoView.setOnClickListener(this);
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
      sectionsView = (IconicsImageView) itemView.findViewById(R.id.sections);
      sectionsView.setOnClickListener(this);
      progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
    }

    @Override public void onClick(View v) {
      if (listener != null) {
        listener.onItemClick(v, getAdapterPosition());
      }
    }

    @Override
    public boolean onLongClick(View v) {
      // Returning false leaves the long press unconsumed.
      return false;
    }

  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }
  
  public void setOnItemClickListener(OnItemClickListener listener){
    this.listener = listener;
  }

  public void setShowProgress(boolean showProgress){
    this.showProgress = showProgress;
  }

  public void setUserAudiobooks(List<UserAudiobookDataRealm> userAudiobooks){
    this.userAudiobooks = userAudiobooks;
  }

  @Override public int getItemCount() {
    return audiobooks.size();
  }
}
