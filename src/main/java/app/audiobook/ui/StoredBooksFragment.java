/*
 * Lists books that are still downloading, read once from RealmStore when the view is created.
 * Paging is disabled, because loadPage only hides the loading view.
 */
package app.audiobook.ui;

import app.audiobook.core.RealmStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import logging.DebugLog;

public class StoredBooksFragment extends AudiobookListFragment {

    public static StoredBooksFragment newInstance() {
        return new StoredBooksFragment();
    }

    @Override
    public void loadPage(int page) {
        loadingView.setVisibility(View.GONE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        books.clear();
        // Replaces whatever the base class loaded with the current downloading books, then rebinds
        // the whole list.
        books.addAll(RealmStore.getDownloadingBooks(getContext()));
        DebugLog.log(books.size());

        refreshList();

        loadingView.setVisibility(View.GONE);

        return view;
    }
}
