package app.audiobook.ui;

import app.audiobook.core.RealmStore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import audiobook.realmdata.AudiobookDataRealm;

import java.util.List;

/**
 * Class which uses the adapter to display a list of downloaded locally Audiobooks
 */
public class LocalBooksFragment extends AudiobookListFragment {

    public static LocalBooksFragment newInstance() {
        return new LocalBooksFragment();
    }

    /**
     * Everything is loaded at once in onCreateView, so there are no further pages.
     */
    public void loadPage(int page) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();

        // Read the downloaded books on a new thread
        new Thread(() -> {
            List<AudiobookDataRealm> downloaded = RealmStore.getDownloadedAudiobooks(activity);

            // The list is filled on the UI thread and announced in one full rebind.
            activity.runOnUiThread(() -> {
                books.clear();
                for (AudiobookDataRealm book : downloaded) {
                    books.add(book);
                }
                adapter.notifyDataSetChanged();
            });
        }).start();

        recyclerView.clearOnScrollListeners();
        loadingView.setVisibility(View.GONE);

        return view;
    }
}
