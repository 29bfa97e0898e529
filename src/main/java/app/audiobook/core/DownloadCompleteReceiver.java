package app.audiobook.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import audiobook.realmdata.DownloadInfo;
import audiobook.realmdata.SectionDataRealm;

/**
 * Hears DownloadManager's completion broadcast (declared in the manifest): the section of a
 * download that AudiobookDownloader queued is marked downloaded and saved, its DownloadInfo is
 * deleted, and the book screens hear of it through the "COMPLETE_ACTION" broadcast.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Downloads that this app did not queue, or that were cancelled, have no DownloadInfo.
        if (!RealmStore.hasDownload(context, reference)) {
            return;
        }
        DownloadInfo downloadInfo = RealmStore.getDownloadByReference(context, reference);
        SectionDataRealm section = downloadInfo.getSection();
        section.setDownloadState(2, context, true);
        RealmStore.saveSection(context, section);
        RealmStore.deleteDownload(context, downloadInfo);
    }
}
