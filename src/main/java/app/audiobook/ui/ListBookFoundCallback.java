/*
 * Receives books from an archive.org collector, posts each to the UI thread, strips brackets from
 * its title, and appends it to the fragment's list unless an equal book is already there.
 */
package app.audiobook.ui;

import audiobook.collector.BookFoundCallback;
import audiobook.realmdata.AudiobookDataRealm;

class ListBookFoundCallback implements BookFoundCallback {
    final AudiobookListFragment fragment;

    ListBookFoundCallback(AudiobookListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public synchronized void onBookFound(AudiobookDataRealm book) {

        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> {

                book.removeBracketFromTitle();

                // Equality decides duplicates, so the title is cleaned before the check.
                if (!fragment.books.contains(book)) {

                    fragment.books.add(book);
                    int size = fragment.books.size();

                    // the new book is the last item
                    fragment.adapter.notifyItemInserted(size - 1);
                }
            });
        }

    }
}
