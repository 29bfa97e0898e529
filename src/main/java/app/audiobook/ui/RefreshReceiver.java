package app.audiobook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

class RefreshReceiver extends BroadcastReceiver {
    final AudiobookListFragment fragment;

    RefreshReceiver(AudiobookListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handler() uses the receiving thread's looper, here the main one, so reloadBooks runs on
        // the main thread 200 ms later.
        // Add a short delay to reload the books
        new Handler().postDelayed(fragment::reloadBooks, 200);
    }
}
