/*
 * Starts, replaces and cancels episode downloads through the system DownloadManager and records
 * them in DownloadStore. startDownload reads the SD-card setting and hands off to
 * startDownloadChecked. That method marks the section as downloading (state 1), checks storage
 * permission, clears any earlier download of the same section, builds a request with
 * createDownloadRequest, enqueues it with enqueueDownload and saves the section. The section's
 * download state and its DownloadInfo entry in DownloadStore are the shared state that
 * startDownloadChecked and cancelDownload keep in step. Toasts are posted to the main looper so
 * they show even when these methods run off the main thread.
 */
package sanity.freeaudiobooks;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import audiobook.realmdata.DownloadInfo;
import audiobook.realmdata.SectionDataRealm;

import com.google.firebase.analytics.FirebaseAnalytics;

import crash.report.tools.CrashReporter;

import java.io.File;

public class DownloadEpisodeService {
    /**
     * Returns null when the URL cannot form a request, after reporting the exception and posting a
     * Toast. Otherwise the request targets a file under the download directory, and that path is
     * also stored on the section through setFile.
     */
    private static DownloadManager.Request createDownloadRequest(final Context context, final SectionDataRealm sectionData, final boolean wifiOnly, boolean toSD) {
        Uri uri = Uri.parse(sectionData.getUrl().trim());
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(uri);
        } catch (Exception e) {
              CrashReporter.logException(e);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.download_not_supported, Toast.LENGTH_SHORT).show());
            return null;
        }

        // The Wi-Fi restriction applies when wifiOnly is false or when the app setting is on. For
        // example, wifiOnly true with the setting off leaves all network types allowed, while
        // wifiOnly false restricts to Wi-Fi whatever the setting.
        if (!wifiOnly || AppSettings.isWifiOnly(context)) {
            //Restricts the download to Wi-Fi
            request.setAllowedNetworkTypes(DownloadManager.Request
                    .NETWORK_WIFI);
        }

        request.setDescription(sectionData.getTitle())
                .setTitle(sectionData.getTitle());


        // From Android P (API 28) on, the destination is always the non-SD download directory,
        // whatever toSD was passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            toSD = false;
        }
        // The path is the download directory, then the section's folder name, then its file name,
        // joined with the platform separator.
        File destination = new File(StorageHelper.getDownloadDirectory(context, toSD) + File.separator + sectionData.getFolderName() + File.separator + sectionData.getFileName());


        // mkdirs creates every missing level of the folder path in one call, so DownloadManager
        // has a directory to write into.
        File dirs = destination.getParentFile();
        if (!dirs.exists()) {
            dirs.mkdirs();
        }


        // The section keeps this destination before the request is enqueued, so it points at the
        // file even if enqueueing later fails.
        sectionData.setFile(destination);


        Uri destinationUri = Uri.fromFile(destination);
        StorageHelper.checkStorage(context);

        //Deletes the file first if it already exists
        if (destination.exists()) {
            destination.delete();
        }

        request.setDestinationUri(destinationUri);

        return request;
    }

    /**
     * Runs before each new download. A section still in the downloading list is cancelled first.
     * Any stored DownloadInfo left after that has its local file deleted and its entry removed
     * from both DownloadManager and DownloadStore.
     */
    private static void clearPreviousDownload(Context context, SectionDataRealm sectionData) {
        //In case the link is already in the download list, cancels it
        if (DownloadStore.getDownloadingSections(context).contains(sectionData)) {
            CrashReporter.recordDuplicateDownload();
            DownloadEpisodeService.cancelDownload(context, sectionData);
        }

        //Removes in case there is a previous download
        if (DownloadStore.findDownloadInfo(context, sectionData) != null) {
            if (sectionData.hasLocalFile()) {
                sectionData.deleteLocalFile();
            }
            DownloadStore.deleteDownloadInfo(context, removeDownloadInfo(context, sectionData));
        }
    }

    private static void enqueueDownload(final Context context, final SectionDataRealm sectionData, int priority, DownloadManager.Request request, boolean toSD) {

        // state starts at 0, the default enabled setting, so a failure before the provider state
        // is read shows no enable hint.
        int state = 0;
        try {
            state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            DebugLog.log("DownloadManager state = " + state);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id returned by enqueue is what removeDownloadInfo later passes to
            // DownloadManager.remove.
            long downloadId = downloadManager.enqueue(request);
            DownloadInfo downloadInfo = new DownloadInfo(sectionData, downloadId);
            downloadInfo.setToSd(toSD);
            downloadInfo.setPriority(priority);

            //Adds to a download list
            DownloadStore.addDownloadInfo(context, downloadInfo);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("state = " + state);
            DebugLog.logException(e);

            // These are the PackageManager disabled states, so the hint appears only
            // when the system download provider is switched off.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.please_enable_dm_alert, Toast.LENGTH_SHORT).show());
            }
            // Any enqueue failure also drops a stored download entry for this section, if one
            // exists, and puts the section back to not downloaded.
            DownloadEpisodeService.cancelDownload(context, sectionData);
            sectionData.setDownloadState(0, context, true);
        }
    }

    /**
     * Entry point that takes the SD-card choice from AppSettings rather than from the caller.
     */
    public static void startDownload(final Context context, final SectionDataRealm sectionData, final boolean wifiOnly,
                                     int priority) {
        boolean toSD = AppSettings.isDownloadToSd(context);
        startDownloadChecked(context, sectionData, wifiOnly, priority, toSD);
    }

    public static void startDownloadChecked(final Context context, final SectionDataRealm sectionData, final boolean wifiOnly,
                                            int priority, boolean toSD) {
        //Firebase record this action to observe usage
        logDownloadEvent(context);


        // State 1 is set first so the section shows as downloading. Each early return below resets
        // it to 0.
        sectionData.setDownloadState(1, context, true);

        //No storage permission
        if (DownloadEpisodeService.isStoragePermissionMissing(context)) {
            sectionData.setDownloadState(0, context, true);
            return;
        }

        //In case the link is already in the download list, finds in the list and remove it
        clearPreviousDownload(context, sectionData);
        // The file is deleted again here because clearPreviousDownload only deletes it when a
        // DownloadInfo is stored.
        if (sectionData.hasLocalFile()) {
            sectionData.deleteLocalFile();
        }

        //Creates request to pass to download manager
        DownloadManager.Request request = createDownloadRequest(context, sectionData, wifiOnly, toSD);

        if (request == null) {
            sectionData.setDownloadState(0, context, true);
            return;
        }

        enqueueDownload(context, sectionData, priority, request, toSD);
        // The section is saved even when enqueueDownload failed, as not downloaded.
        DownloadStore.saveSection(context, sectionData);

        // COMPLETE_ACTION is broadcast whether or not enqueueing worked.
        context.sendBroadcast(new Intent("COMPLETE_ACTION"));


    }

    /**
     * Below Android M (API 23) the permission check is skipped and this returns false. When the
     * permission is denied it returns true after posting the report and a Toast to the main
     * thread.
     */
    private static boolean isStoragePermissionMissing(Context context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED)) {

            new Handler(Looper.getMainLooper()).post(() -> {
                CrashReporter.recordPermissionDenied();
                Toast.makeText(context, R.string.storage_permission_alert, Toast.LENGTH_SHORT).show();
            });
            return true;
        }
        return false;
    }


    /**
     * Opens the system details page for the download provider. If no activity handles that intent,
     * it falls back to the general applications list.
     */
    private static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }


    /**
     * Does nothing when no DownloadInfo is stored, leaving the section's state as it is. Otherwise
     * removeDownloadInfo drops the DownloadManager entry, then the stored entry is deleted and the
     * section is reset to 0 and saved.
     */
    public static void cancelDownload(Context context, SectionDataRealm sectionData) {
        CrashReporter.log("handleActionCancelDownload");

        DebugLog.log("handleActionCancelDownload" + " " + sectionData);

        //Removes the link from the download manager as well
        DownloadInfo downloadInfo = removeDownloadInfo(context, sectionData);

        if (downloadInfo == null) {
            return;
        }

        //Removes from download lsit
        DownloadStore.deleteDownloadInfo(context, downloadInfo);
        sectionData.setDownloadState(0, context, true);
        DownloadStore.saveSection(context, sectionData);

        context.sendBroadcast(new Intent("COMPLETE_ACTION"));

        context.sendBroadcast(new Intent("COMPLETE_ACTION"));

    }

    public static void redownload(Context context, SectionDataRealm sectionData) {
        // Passes the inverse of the Wi-Fi-only setting as wifiOnly. Under the rule in
        // createDownloadRequest, setting on gives wifiOnly false and a Wi-Fi restriction. Setting
        // off gives wifiOnly true and no restriction. Priority is fixed at 1.
        boolean wifiOnly = !AppSettings.isWifiOnly(context);

        startDownloadChecked(context, sectionData, wifiOnly, 1, AppSettings.isDownloadToSd(context));
    }

    /**
     * Removes the section's download from the download manager.
     *
     * @param context
     * @param sectionData
     * @return the stored download info, or null if there is none
     */
    private static DownloadInfo removeDownloadInfo(Context context, SectionDataRealm sectionData) {
        DownloadInfo downloadInfo = null;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);


        // A null result means the section has no stored download, so DownloadManager is not
        // touched.
        downloadInfo = DownloadStore.findDownloadInfo(context, sectionData);
        //in case if download id has been deleted
        if (downloadInfo == null) {
            return null;
        }
        // Removing by id cancels the entry in DownloadManager. The stored DownloadInfo is returned
        // for the caller to delete from DownloadStore.
        downloadManager.remove(downloadInfo.getDownloadId());


        return downloadInfo;

    }

    /**
     * Logs a download_action event whose tosd parameter is the current SD-card setting as the text
     * true or false.
     */
    private static void logDownloadEvent(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        params.putString("tosd", String.valueOf(AppSettings.isDownloadToSd(context)));
        firebaseAnalytics.logEvent("download_action", params);
    }

    /**
     * Builds a 16sp text view with the enable-download-manager message and sets it into the dialog
     * with 50 and 30 pixel horizontal and vertical spacing. It passes a listener that calls
     * openAppSettings.
     */
    public static void showEnableDownloadManagerDialog(Context context) {
        CrashReporter.log("showEnableDMDialog");

        TextView textView = new androidx.appcompat.widget.x(context);
        textView.setTextSize(16f);
        textView.setText(R.string.please_enable_dm_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(textView, 50, 30, 50, 30);
        builder.a("ok", (dialog, which) -> openAppSettings(context));
        builder.a(false);
        builder.c();
    }
}
