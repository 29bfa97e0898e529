package app.audiobook.ui;

import app.audiobook.core.RealmStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import audiobook.realmdata.AudiobookDataRealm;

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

        final LocalBooksFragment listRef = this;

        // Populate the list with the downloaded books on a new thread
        new Thread(() -> {
            // The list is filled on a background thread; the synchronized list guards each add.
            listRef.books.clear();
            for (AudiobookDataRealm book : RealmStore.getDownloadedAudiobooks(listRef.getContext())) {
                listRef.books.add(book);
            }

            // Rows are announced in one full rebind after the whole list is filled.
            listRef.getActivity().runOnUiThread(() -> {
                listRef.adapter.notifyDataSetChanged();
            });
        }).start();

        recyclerView.clearOnScrollListeners();
        loadingView.setVisibility(View.GONE);

        return view;
    }
}
