/*
 * Acts on the rename or delete choice from a bookmark's popup menu, for the row position captured
 * when the menu opened. Rename opens a dialog pre-filled with the current name and leaves the
 * saving to EditBookmarkListener. Delete removes the bookmark from both the store and the shared
 * list right away.
 */
package app.audiobook.core;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import sanity.freeaudiobooks.R;

class BookmarkMenuListener implements PopupMenu.OnMenuItemClickListener {
  final BookmarkItemClickListener itemClickListener;
  final int position;

  BookmarkMenuListener(BookmarkItemClickListener itemClickListener, int position) {
    this.itemClickListener = itemClickListener;
    this.position = position;
  }

  @Override public boolean onMenuItemClick(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      // Returning true marks the item as handled. The rename itself happens only if the positive
      // button is pressed.
      case 1:      AlertDialog.Builder dialog = new AlertDialog.Builder(itemClickListener.adapter.context);
        dialog.setTitle(R.string.bookmark_rename_title);
        
        EditText editText = new EditText(itemClickListener.adapter.context);
        editText.setText(itemClickListener.bookmarks.get(position).getName());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(params);
        dialog.setView(editText);
        
        dialog.setPositiveButton(R.string.obsolete_save, new EditBookmarkListener(this, editText));
        dialog.show();
        
        return true;
      // The store delete reads the bookmark before the list removal below shifts later items down
      // by one.
      case 2: RealmStore.deleteBookmark(itemClickListener.adapter.context,
				    itemClickListener.bookmarks.get(position));
        // Removing the bookmark from the shared list lets the nested adapter show the change
        // without reloading from the store.
        itemClickListener.bookmarks.remove(position);
        itemClickListener.bookmarkAdapter.notifyDataSetChanged();
        Toast.makeText(itemClickListener.adapter.context, R.string.bookmark_deleted_message,
            Toast.LENGTH_SHORT).show();

        // The card adapter's listener gets the same position, after the list has already changed.
        if (itemClickListener.adapter.listener != null){
          itemClickListener.adapter.listener.onBookmarkDeleted(position);
        }
        return true;
      default:
        return false;
    }
  }
}
