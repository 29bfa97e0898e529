/*
 * Lists the user's bookmarked audiobooks as cards read from RealmStore, and shows an empty-state
 * placeholder with a bookmark icon when there are none. Deleting a bookmark from a card re-reads
 * the bookmarks, rebuilds the adapter, and updates the placeholder.
 */
package app.audiobook.ui;

import app.audiobook.core.AudiobookCardAdapter;
import app.audiobook.core.RealmStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audiobook.realmdata.AudiobookDataRealm;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import logging.DebugLog;

import java.util.List;

import sanity.freeaudiobooks.R;

public class BookmarksFragment extends EmptyStateFragment {


    protected RecyclerView recyclerView;
    protected AudiobookCardAdapter adapter;
    private List<AudiobookDataRealm> books;
    private View loadingView;

    public BookmarksFragment() {
        // Required empty public constructor
    }

    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    @Override
    protected boolean isEmpty() {
        return books.isEmpty();
    }

    /**
     * Re-queries the bookmarks and builds a new adapter each time. The delete listener is attached
     * again, so every later deletion refreshes too, and the placeholder is updated afterwards.
     */
    public void refreshBooks() {
        books = RealmStore.getBookmarkedBooks(getActivity());

        DebugLog.log(books.size());

        adapter = new AudiobookCardAdapter(getActivity(), books);
        adapter.setOnBookmarkDeletedListener(item -> refreshBooks());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Needs the view to exist, since updateEmptyView looks up the placeholder parent in it.
        updateEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_local_books, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);

        // Loaded while the view is created, so isEmpty has a list before onResume calls
        // updateEmptyView.
        books = RealmStore.getBookmarkedBooks(getActivity());

        DebugLog.log(books.size());

        adapter = new AudiobookCardAdapter(getActivity(), books);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        setEmptyText(getString(R.string.empty_bookmarks_text));
        // The icon is passed by name, and the placeholder later builds an IconicsDrawable from it.
        setEmptyIcon(CommunityMaterial.Icon.cmd_bookmark_outline.getName());
        adapter.setOnBookmarkDeletedListener(item -> refreshBooks());

        loadingView = view.findViewById(R.id.loading_view);
        // Bookmarks load synchronously, so the loading view is hidden straight away.
        loadingView.setVisibility(View.GONE);
        return view;
    }


}
