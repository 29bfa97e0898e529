/*
 * Shows audiobooks in a RecyclerView whose rows are filled asynchronously. Subclasses supply pages
 * through loadPage, and a collector passed to setupCollector reports books from other threads;
 * each report is posted to the UI thread and appended to the shared books list. When a collection
 * ends with no books, the fragment falls back to archive.org identifiers taken from an intent
 * category URL or from the built-in cover and recommendation lists. After a collection error it
 * falls back to the user's backups. Taps on a row open the book, toggle the download of all its
 * sections, or show a details and share menu, and a receiver registered in onResume reloads stored
 * book state when downloads finish.
 */
package app.audiobook.ui;

import core.AppUtils;
import app.audiobook.core.AudiobookAdapter;
import app.audiobook.core.AudiobookDownloader;
import app.audiobook.core.EndlessScrollListener;
import app.audiobook.core.RealmStore;

import sanity.freeaudiobooks.utils.URLIdentiferReader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.BackfillAdHelper;
import ads.InterstitialAdHelper;

import audiobook.collector.ArchiveOrgDataCollector;
import audiobook.collector.AudiobookDataCollector;
import audiobook.collector.backup.MyAudiobooksCollector;
import audiobook.realmdata.AudiobookCollectionHelper;
import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.SectionDataRealm;

import logging.DebugLog;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sanity.freeaudiobooks.R;
import sanity.freeaudiobooks.activity.BookActivity;

/**
 * Subclasses only have to implement loadPage. onCreateView calls it with page 1 once the list,
 * adapter and loading view exist, and the endless scroll listener calls it for later pages.
 */
public abstract class AudiobookListFragment extends Fragment
        implements AudiobookAdapter.OnItemClickListener {
    /**
     * Static, so it is shared by every instance of every subclass in the process. The no-internet
     * dialog is therefore shown at most once per process, even when several tabs fail.
     */
    private static boolean errorDialogShown = false;
    protected RecyclerView recyclerView;
    protected AudiobookAdapter adapter;
    /**
     * Created in onCreateView as a synchronized list and handed to the adapter, so it is mutated
     * in place and never replaced. Each structural change is paired with an adapter notify call on
     * the UI thread, including changes made from ListBookFoundCallback in this package.
     */
    protected List<AudiobookDataRealm> books;
    /**
     * Only the first load uses this value. Later page numbers come from the scroll listener's own
     * index.
     */
    private int page;
    protected EndlessScrollListener endlessScrollListener;
    private BackfillAdHelper adHelper;
    protected View loadingView;
    /**
     * Makes the backup fallback in the error callback run at most once per fragment instance, even
     * if the collector reports several errors.
     */
    private boolean fallbackLoaded = false;
    
    /**
     * The collector most recently passed to setupCollector; stopCollector acts on this one.
     */
    protected AudiobookDataCollector collector;


    /**
     * Called to request that the given page (1-based) be loaded.
     *
     * @param page the page to load
     */
    public abstract void loadPage(int page);

    public AudiobookListFragment() {
        // Required empty public constructor
    }

    /**
     * This method collects books from archive.org using the identifiers
     *
     * @param ids The book identifiers on archive.org for books you want to retrieve (they won't
     *            be in any given order).
     */
    private void collectArchiveIds(List<String> ids) {
        // Now collect all audiobooks based on the IDs
        ArchiveOrgDataCollector c = createArchiveCollector();
        // Shuffles the caller's list in place, so books are requested, and therefore appear, in a
        // different order each time.
        Collections.shuffle(ids);
        c.collectByIds(ids);
    }

    private ArchiveOrgDataCollector createArchiveCollector() {
        ArchiveOrgDataCollector c = new ArchiveOrgDataCollector();
        // Books found by this collector go through ListBookFoundCallback, which appends them
        // without merging saved sections, unlike the callback installed by setupCollector.
        c.setOnBookFoundCallback(new ListBookFoundCallback(this));
        return c;
    }

    /**
     * If there's no internet connection - attempt to load some books from the user's backup
     */
    private void loadMyBackups() {
        MyAudiobooksCollector c = new MyAudiobooksCollector();
        // The backup collector may report from a worker thread, so each book is posted to the UI
        // thread, where the list and the adapter are changed together.
        c.setBookFoundCallback(book -> {

            if (getActivity() != null) {

                // In this case the result is expected in the UI thread
                // Otherwise the thread might be closed before
                getActivity().runOnUiThread(() -> {
                    synchronized (books) {
                        if (books == null) {
                            return;
                        }
                        if (book == null) {
                            return;
                        }
                        // Relies on AudiobookDataRealm equality, so a book already listed by the
                        // main collector is not added a second time from the backup.
                        if (!books.contains(book)) {
                            // Inserting at the current size appends, and the same index is passed
                            // to notifyItemInserted; with 3 rows the new book goes in at index 3.
                            final int index = books.size();
                            books.add(index, book);
                            adapter.notifyItemInserted(index);
                            // Runs on the UI thread here and replaces the book's sections with the
                            // stored ones, then posts a refresh of its row.
                            loadSections(book);
                        }
                    }
                });

            }

        });

        // Starts fetching the backup list; results arrive one by one through the callback above.
        c.getBackupList();

    }

    /**
     * Builds the quote as share prefix, title, " - ", author and share suffix, and shares a fixed
     * link through the Facebook ShareDialog.
     */
    private void shareBook(AudiobookDataRealm book) {
        String description = getString(R.string.share_text_prefix) + book.getTitle() + " - "
                + book.getAuthor() + getString(R.string.share_text_suffix);
        Uri photo;
        Uri link;
        // Any exception raised while building or showing the share is logged and swallowed, so a
        // failed share never crashes the list.
        try {
            link = Uri.parse("https://link.example/audiobooks");
            photo = Uri.parse(book.getCoverUrl());

            ShareDialog shareDialog = new ShareDialog(this);

            // If the dialog cannot present link content on this device, nothing is shown and the
            // failure is only logged.
            if (ShareDialog
                    .canShow(ShareLinkContent.class)) {

                ShareLinkContent linkContent =
                        new ShareLinkContent.Builder()
                                .setContentUrl(link)
                                .setQuote(description)
                                .build();
                shareDialog.show(linkContent);

            } else {
                DebugLog.error("FacebookShare", "Cannot show ShareDialog");
            }

        } catch (Exception e) {
            AppUtils.logException(e);

        }

    }

    /**
     * Called by RefreshReceiver on the main thread after a download broadcast. It swaps each
     * listed book for its stored copy, looked up by identifier, so saved download states show.
     * When no stored copy exists the old entry stays, and refreshItem(null) finds no index, so
     * that row is not redrawn.
     */
    final void reloadBooks() {
        for (int a = 0; a < books.size(); a++) {
            AudiobookDataRealm freshBook = RealmStore.getBookByIdentifier(getActivity(), books.get(a));
            if (freshBook != null) {
                books.set(a, freshBook);
            }
            refreshItem(freshBook);

        }

    }

    /**
     * A download state of 0 starts a download of the book; any other state cancels it. Both paths
     * ask for confirmation first and then do the work on a new thread, so store and download calls
     * stay off the UI thread.
     */
    protected void toggleDownload(AudiobookDataRealm bookDataRealm) {
        // Download
        if (bookDataRealm.getDownloadState() == 0) {

            // Download all sections for the audiobook
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_download_audiobook_title)
                    .setMessage(R.string.dialog_download_audiobook_message)
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    })
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // download the sections of the audiobook on a new thread
                        new Thread(() -> {
                            // We need the activity cached as we switch threads
                            FragmentActivity activity = getActivity();
                            // Only the first section that is actually queued posts a row refresh,
                            // so the row is redrawn once rather than once per section.
                            boolean firstSection = true;
                            // download all sections
                            for (SectionDataRealm section : bookDataRealm.getSections()) {
                                // Sections are matched to stored ones by audio URL. Those already
                                // stored with a nonzero download state are skipped, so toggling
                                // again does not queue them twice.
                                SectionDataRealm cachedSection =
                                        RealmStore.getSectionByUrl(getActivity(),
                                                section.getAudioUrl());
                                if (cachedSection == null || cachedSection.getDownloadState() == 0) {

                                    // Make sure the book is saved
                                    RealmStore.saveBook(getActivity(), bookDataRealm);
                                    // Links the section to the book's key before the download
                                    // starts, after the book itself has been saved.
                                    section.setAudiobookKey(bookDataRealm.getKey());

                                    // Uses the activity captured when the thread started rather
                                    // than calling getActivity again.
                                    AudiobookDownloader.downloadSection(
                                            activity, section);

                                    // refresh the UI
                                    if (firstSection && getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            refreshItem(bookDataRealm);
                                        });
                                    }
                                    firstSection = false;
                                }

                            }
                        }).start();

                    }).show();

        } else {
            // Cancel
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_cancel_audiobook_download_title)
                    .setMessage(R.string.dialog_cancel_audiobook_download_message)
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    })
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // For every section, cancels the download, deletes the file, resets its
                        // state to 0 and saves it. The row is refreshed once at the end.
                        new Thread(() -> {
                            FragmentActivity activity = getActivity();
                            // cancel all sections
                            for (SectionDataRealm section : bookDataRealm.getSections()) {
                                AudiobookDownloader.cancelDownload(activity, section);
                                // Delete the file from disk, if it exists
                                section.deleteFromDisk();
                                // Update the section in the data store
                                section.setDownloadState(0,
                                        getContext());
                                RealmStore.saveSection(getActivity(), section);
                            }
                            // refresh the UI
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    refreshItem(bookDataRealm);
                                });
                            }
                        }).start();
                    }).show();

        }

    }

    /**
     * Posts a full rebind of the adapter; it does nothing while the fragment is detached from an
     * activity.
     */
    public void refreshList() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Refresh a single item in the list
     */
    public void refreshItem(AudiobookDataRealm audiobook) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // The index is looked up when the posted task runs, so it matches the list at that
            // moment. It uses equality and yields -1, meaning no redraw, when the book is not
            // listed.
            int index = books.indexOf(audiobook);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        });


    }


    /**
     * Remembers the collector and installs its book-found, completion and error callbacks, so
     * results that arrive after this call update this fragment.
     */
    protected void setupCollector(AudiobookDataCollector c) {
        // The lambdas check this local copy, so each callback consults the collector it was
        // registered on even if the field is later replaced.
        final AudiobookDataCollector collector = c;
        this.collector = c;

        c.setOnBookFoundCallback(book -> {

            // In this case the result is expected in the UI thread
            // Otherwise the thread might be closed before
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    synchronized (books) {
                        if (books == null) {
                            return;
                        }
                        if (book == null) {
                            return;
                        }
                        if (!books.contains(book)) {
                            final int index = books.size();
                            books.add(index, book);
                            adapter.notifyItemInserted(index);
                            // Loading saved sections reads the store, so it runs on a new thread;
                            // refreshItem then posts the row update back to the UI thread.
                            new Thread(() -> {
                                loadSections(book);
                            }).start();
                        }
                    }
                });
            }

        });

        // When collecting ends, the loading view is hidden. If no books were found, a fallback
        // collection is started.
        c.setOnCollectingCompleteCallback(() -> {
            if (getActivity() == null) {
                return;
            }

            // Make sure the user still wants the collector to run!
            if (collector.isCollectingStopped()) {
                return;
            }

            // Must be run in the UI thread to work properly
            getActivity().runOnUiThread(() -> {
                // Checked again inside the posted task, because stopCollecting can be called
                // between posting and running.
                if (!collector.isCollectingStopped()) {
                    loadingView.setVisibility(View.GONE);
                }

            });

            DebugLog.log(books.size());

            // The fallback runs only when the collection produced no books at all.
            if (books.isEmpty()) {

                // The fallbacks run only when the activity was started with an intent action.
                // Without one, an empty result stays empty.
                if (getActivity().getIntent().getAction() != null) {
                    // For a category action, the identifiers are read from the URL in
                    // CATEGORY_EXTRA and collected from archive.org on a new thread.
                    if (getActivity().getIntent().getAction().equals("COLLECT_CATEGORY_ACTION")) {
                        String collectCategory =
                                getActivity().getIntent().getStringExtra("CATEGORY_EXTRA");

                        URLIdentiferReader catLoader = new URLIdentiferReader();
                        catLoader.readStringsFromUrl(collectCategory, results -> {

                            // An empty result also loads the backups, yet still goes on to collect
                            // the empty list.
                            if (results.isEmpty()) {
                                loadMyBackups();
                            }

                            Collections.shuffle(results);
                            new Thread(() -> {
                                collectArchiveIds(results);
                            }).start();

                            // The reader's callback type requires a returned value, so null is
                            // returned.
                            return null;
                        });

                        // Returning here keeps the default collection below from also starting.
                        return;
                    }

                    // Try to collect the default home / library
                    ArrayList<String> ids =
                            new ArrayList<>(AudiobookCollectionHelper.Companion.getCoverArray().keySet());
                    // The default identifiers are the keys of the cover map followed by the
                    // recommendations. An identifier in both can be requested twice, but
                    // ListBookFoundCallback skips books that are already listed.
                    ids.addAll(AudiobookCollectionHelper.Companion.getRecommendations());
                    new Thread(() -> {
                        collectArchiveIds(ids);
                    }).start();
                }

            }

        });

        // On an error, hides the loading view, shows the no-internet dialog once per process, and
        // loads the backups once per fragment.
        c.setErrorCollectingCallback(error -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    if (!errorDialogShown) {
                        errorDialogShown = true;
                        showErrorDialog();
                    }

                    if (!fallbackLoaded) {
                        fallbackLoaded = true;
                        // try to load from the backup
                        loadMyBackups();
                    }
                });
            }
        });

    }

    /**
     * This dialog is shown if the books could not be collected.
     */
    public void showErrorDialog() {
        // isAdded is checked before posting, and the activity is checked again inside the task,
        // because it can finish in between.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(() -> {

            // check again activity exists
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.no_internet_title);

            builder.setMessage(R.string.no_internet_desc);

            builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();

        });
    }


    /**
     * Stops the collector and detaches its completion and book-found callbacks so late results
     * stop touching this fragment. The error callback stays set.
     */
    protected void stopCollector() {
        if (collector != null) {
            collector.stopCollecting();
            collector.setOnCollectingCompleteCallback(null);
            collector.setOnBookFoundCallback(null);
        }
    }

    /**
     * Replaces the sections in the given book with the saved ones
     *
     * @param book The book to load sections for
     */
    protected boolean loadSections(AudiobookDataRealm book) {
        // Always asks mergeSections to post a row refresh.
        return mergeSections(book, true);
    }

    /**
     * Replaces the sections of the given book with the saved ones
     *
     * @param book   The book who's sections you need to merge
     * @param rePost whether to post a refresh on the UI thread
     */
    protected boolean mergeSections(AudiobookDataRealm book, boolean rePost) {

        // Validate params
        if (book == null) {
            return false;
        }

        // update sections from disk
        AudiobookDataRealm savedAudioBook = RealmStore.getBookByIdentifier(getActivity(), book);

        // With a stored copy, the book takes its stored sections, including their download states,
        // and true is returned. A null book or one not in the store returns false and leaves the
        // book unchanged.
        if (savedAudioBook != null) {
            book.setSections(savedAudioBook.getSections());

            if (rePost) {
                refreshItem(book);
            }
            return true;

        }
        return false;
    }

    @Override
    public void onItemClick(View v, int position) {

        // Negative positions, such as the -1 a RecyclerView reports for a detached holder, are
        // ignored.
        if (position < 0) {
            return;
        }

        // The menu item ids 2 and 4 added here are the ones the switch below matches.
        if (v.getId() == R.id.info) {   // dropdown menu for a book item
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.getMenu()
                    .add(1, 2, 1, R.string.dialog_book_details_title);
            popup.getMenu()
                    .add(1, 4, 1, R.string.action_share);

            popup.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();

                switch (id) {
                    case 2:
                        AppUtils.showBookDetailsDialog(getActivity(), books.get(position));
                        return true;
                    case 4:
                        // share this audiobook
                        shareBook(books.get(position));
                        return true;
                }

                return false;
            });

            popup.show();

            return;
        }

        // Tapping the sections view toggles the download of the whole book instead of opening it.
        if (v.getId() == R.id.sections) {
            toggleDownload(books.get(position));

            return;
        }

        // open book
        final AudiobookDataRealm book = books.get(position);

        // A book with listening history opens through AppUtils with the ad helper. Otherwise
        // BookActivity is started with the book as an extra.
        if (RealmStore.getHistoryForBook(getActivity(), book) != null) {
            AppUtils.openBookActivity(getActivity(), book, adHelper);
        } else {
            Intent i = new Intent(getContext(), BookActivity.class);
            i.putExtra("AUDIOBOOK_DATA_EXTRA", book);
            startActivity(i);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_local_books, container, false);

        DebugLog.log("onCreateView");

        recyclerView = view.findViewById(R.id.recyclerview);
        loadingView = view.findViewById(R.id.loading_view);

        // A fresh list is made for each new view, and the adapter below keeps this exact
        // reference.
        books = Collections.synchronizedList(new ArrayList<AudiobookDataRealm>());

        adapter = new AudiobookAdapter(view.getContext(), books);
        adapter.setOnItemClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000);

        // Asks for the listener's page index plus one, so an index of 1 requests page 2, and shows
        // the loading view until the subclass hides it.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                DebugLog.log("onLoadMore");

                // Triggered only when new data needs to be appended to the list

                // Load the next page of data points based on the page index given.
                int targetPageNumber = page + 1;
                DebugLog.log(targetPageNumber);

                loadingView.setVisibility(View.VISIBLE);
                loadPage(targetPageNumber);
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);

        // Empties and rebinds the list before the first page is requested, so page 1 starts from
        // no rows.
        books.clear();
        refreshList();
        page = 1;
        // Runs after recyclerView, loadingView, books and adapter are set, because subclasses'
        // loadPage may use them.
        loadPage(page);

        InterstitialAdHelper config = new InterstitialAdHelper(getActivity(),
                "ca-app-pub-0000000000000000/0000000000", null, true);

        adHelper = new BackfillAdHelper(config, null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.log("onDestroy");
        // Stops the collector so that no more books or completion work reach this fragment.
        stopCollector();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Unregistered on pause and registered again on resume, so download broadcasts only
            // refresh the list while the fragment is resumed.
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    private BroadcastReceiver downloadReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // Load the book metadata for each listed book
        if (books != null) {
            // Each listed book takes its stored sections again on resume, picking up download
            // changes made elsewhere. This runs on the UI thread.
            final int len = books.size();
            for (int a = 0; a < len; a++) {
                loadSections(books.get(a));
            }
        }

        // Set the save book receiver
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Besides the system download-complete broadcast, two custom completion actions also
        // trigger a reload.
        filter.addAction("COMPLETE_ACTION");
        filter.addAction("podcastgo.DOWNLOADED_COMPLETE_ACTION");

        // The receiver is created once and reused for every later resume.
        if (downloadReceiver == null) {
            downloadReceiver = new RefreshReceiver(this);
        }

        if (getActivity() != null) {

            // From Android 13 (TIRAMISU) registration takes an export flag. RECEIVER_EXPORTED lets
            // broadcasts sent from outside the app, such as the download manager's completion,
            // reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(downloadReceiver, filter);
            }
        }

    }

}
