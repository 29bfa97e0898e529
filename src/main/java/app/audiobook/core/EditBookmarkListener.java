/*
 * Saves the new bookmark name from the rename dialog, then reloads the card's bookmarks from the
 * store by audiobook title into the same list object. Clearing and refilling in place matters
 * because the nested BookmarkAdapter holds that list, so notifyDataSetChanged shows the renamed
 * entry.
 */
package app.audiobook.core;

import android.content.DialogInterface;
import android.widget.EditText;

class EditBookmarkListener implements DialogInterface.OnClickListener {
  final BookmarkMenuListener menuListener;
  final EditText text;

  EditBookmarkListener(BookmarkMenuListener menuListener, EditText text) {
    this.menuListener = menuListener;
    this.text = text;
  }

  @Override public void onClick(DialogInterface dialogInterface, int which) {
    RealmStore.renameBookmark(menuListener.itemClickListener.adapter.context,
        menuListener.itemClickListener.bookmarks.get(menuListener.position),
        text.getText()
            .toString());
    menuListener.itemClickListener.bookmarks.clear();
    menuListener.itemClickListener.bookmarks.addAll(
        RealmStore.getBookmarks(menuListener.itemClickListener.adapter.context,
            menuListener.itemClickListener.audiobook.getTitle()));
    menuListener.itemClickListener.bookmarkAdapter.notifyDataSetChanged();
  }
}
