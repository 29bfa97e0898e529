/*
 * Binds a book's sections to rows and highlights one selected row. Taps on a row and on its
 * download icon both go to a single listener, with the row position. The listener tells the two
 * apart by the view it is given.
 */
package app.audiobook.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.List;
import java.util.Locale;

import audiobook.realmdata.SectionDataRealm;
import sanity.freeaudiobooks.R;

/**
 * The sections of the book screen: title, play time and a download icon that shows the download
 * state; the playing section is highlighted.
 */
public class SectionListAdapter extends RecyclerView.Adapter<SectionListAdapter.SectionViewHolder> {
    private final Context context;
    private final List<SectionDataRealm> sections;
    private OnItemClickListener listener;
    /**
     * -1 highlights no row; any position outside the list has the same effect.
     */
    private int selectedPosition = -1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SectionListAdapter(Context context, List<SectionDataRealm> sections) {
        this.context = context;
        this.sections = sections;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Every row is rebound because the previously highlighted row also has to be redrawn, and its
     * position is not kept.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section, parent, false));
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        SectionDataRealm section = sections.get(position);
        holder.title.setText(section.getTitle());
        int seconds = section.getPlaytime();
        // Minutes and seconds with no hours: 3725 seconds gives 62:05. Locale.US keeps the digits
        // ASCII.
        holder.playtime.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        // 2 (downloaded) shows a delete icon, 1 (downloading) a cancel icon, and any other value a
        // download icon.
        switch (section.getDownloadState()) {
            case 2:
                holder.download.setIcon(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_delete));
                break;
            case 1:
                holder.download.setIcon(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_cancel));
                break;
            default:
                holder.download.setIcon(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_file_download));
        }
        // The background is set on every bind, so a recycled row that was highlighted goes back to
        // transparent.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.color_selected : android.R.color.transparent));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView playtime;
        final IconicsImageView download;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvSectionTitle);
            playtime = itemView.findViewById(R.id.tvPlaytime);
            download = itemView.findViewById(R.id.ivDownload);
            itemView.setOnClickListener(this);
            // The icon has its own click listener, so tapping it passes the icon view to the
            // listener instead of the row.
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Position is read at click time and can be RecyclerView.NO_POSITION during an
                // update; it is passed on unchanged.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
