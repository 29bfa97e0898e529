/*
 * Handles taps on one card's bookmark rows. A tap on the row container opens the player at the
 * bookmark's section and time, and a tap on the info icon opens a rename and delete menu. The
 * fields are package-private because BookmarkMenuListener and EditBookmarkListener reach the
 * context, the shared list and the nested adapter through this object.
 */
package app.audiobook.core;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.BookmarkDataRealm;

import java.util.List;

import sanity.freeaudiobooks.R;
import sanity.freeaudiobooks.activity.PlayerActivity;

import logging.DebugLog;

class BookmarkItemClickListener implements BookmarkAdapter.BookmarkClickListener {
  final AudiobookCardAdapter adapter;
  /**
   * The list shared with the nested BookmarkAdapter.
   */
  final List<BookmarkDataRealm> bookmarks;
  final AudiobookDataRealm audiobook;
  final BookmarkAdapter bookmarkAdapter;

  BookmarkItemClickListener(AudiobookCardAdapter adapter, List<BookmarkDataRealm> bookmarks,
      AudiobookDataRealm audiobook, BookmarkAdapter bookmarkAdapter) {
    this.adapter = adapter;
    this.bookmarks = bookmarks;
    this.audiobook = audiobook;
    this.bookmarkAdapter = bookmarkAdapter;
  }

  /**
   * Views other than the row container and the info icon match no case and do nothing.
   */
  @Override public void onItemClick(View view, final int position) {
    switch (view.getId()) {
      case R.id.rowContainer:
        DebugLog.info("seek position " +
            bookmarks.get(position).getUserAudiobookData().getSectionNum());
        Intent intent = new Intent(adapter.context, PlayerActivity.class);
        intent.putExtra("AUDIOBOOK_DATA_EXTRA", audiobook);
        intent.putExtra("SECTION_NUM_EXTRA",
            bookmarks.get(position).getUserAudiobookData().getSectionNum());
        // The stored time is multiplied by 1000, so a bookmark at 125 is passed as 125000.
        intent.putExtra("TIME_NUM_EXTRA",
            bookmarks.get(position).getUserAudiobookData().getTime() * 1000);
        adapter.context.startActivity(intent);
        break;
      case R.id.info:
        PopupMenu menu = new PopupMenu(adapter.context, view);
        // Item ids 1 and 2 are the values BookmarkMenuListener switches on for rename and delete.
        menu.getMenu().add(1, 1, 1,
            R.string.bookmark_rename);
        menu.getMenu().add(1, 2, 1,
            R.string.bookmark_delete);
        // The row position is captured now and used later, when a menu item is chosen.
        menu.setOnMenuItemClickListener(new BookmarkMenuListener(this, position));
        menu.show();
        break;
    }
  }
}
