package app.audiobook.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import sanity.freeaudiobooks.R;

/**
 * Fragment that shows a placeholder view while its list is empty.
 */
public abstract class EmptyStateFragment extends Fragment {

    /**
     * The empty view placeholder
     */
    private View emptyView;
    /**
     * The empty state icon text for the placeholder view
     */
    private String emptyIcon;
    /**
     * The empty state message text for the placeholder view
     */
    private String emptyText;
    /**
     * The state of the list, whether empty or not.
     */
    private boolean emptyShown;

    /**
     * Populates / resets the layout for the given list
     */
    protected void updateEmptyView() {

        // Needs the fragment's view, and its layout must contain the empty_parent container.
        RelativeLayout parent = getView().findViewById(R.id.empty_parent);

        // Inflated once per view and reused, filling the whole parent.
        if (emptyView == null) {
            emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.view_empty_state, null, false);

            // let the placeholder fill the parent
            RelativeLayout.LayoutParams emptyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(emptyLayoutParams);
        }

        if (isEmpty()) {
            // emptyShown keeps the same view from being added twice; adding a view that already
            // has a parent throws.
            if (!emptyShown) {
                parent.addView(emptyView);

                TextView textView = emptyView.findViewById(R.id.empty_text);
                // Text and icon are applied only when the placeholder is added, so later setter
                // calls show the next time it appears.
                textView.setText(this.emptyText);

                IconicsImageView imageView = emptyView.findViewById(R.id.empty_icon);
                imageView.setIcon(new IconicsDrawable(getActivity(), this.emptyIcon));

                emptyShown = true;
            }
        } else {
            if (emptyShown) {
                parent.removeView(emptyView);
                emptyShown = false;
            }
        }
    }

    /**
     * @return Whether or not the list is empty. This requires an appropriate listener, if applicable.
     */
    protected abstract boolean isEmpty();

    public void setEmptyIcon(String emptyIcon) {
        this.emptyIcon = emptyIcon;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so the placeholder tracks list changes made elsewhere.
        updateEmptyView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The placeholder belongs to the destroyed layout; the next view gets its own.
        emptyView = null;
        emptyShown = false;
    }

}
