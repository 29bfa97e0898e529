/*
 * Starts and cancels downloads of single audiobook sections through the system DownloadManager. It
 * keeps three things in step: the queued request, a DownloadInfo record in RealmStore that links
 * the section to its download reference, and the section's own download state and file path.
 * startDownloadSection marks the section, clears any earlier download and file, builds a request
 * with a destination under the storage directory, enqueues it and records a DownloadInfo. It then
 * saves the section and broadcasts COMPLETE_ACTION. cancelDownload undoes this through
 * removeFromDownloadManager.
 */
package app.audiobook.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import core.AppUtils;

import androidx.annotation.Nullable;

import audiobook.realmdata.DownloadInfo;
import audiobook.realmdata.SectionDataRealm;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import sanity.freeaudiobooks.R;

import logging.DebugLog;

public class AudiobookDownloader {

  private static void enqueueWithDownloadManager(Context context, SectionDataRealm section,
      int tries, DownloadManager.Request request, boolean moveToSd){
    // Read before enqueueing so the catch block can still tell whether the system downloads
    // provider is disabled. If the lookup itself throws, state stays 0, which matches none of the
    // disabled states, so no toast is shown.
    int state = 0;
    try {
      state = context.getPackageManager()
          .getApplicationEnabledSetting("com.android.providers.downloads");
      AppUtils.logMessage("DownloadManager state = " + state);
      DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      long downloadReference = manager.enqueue(request);

      // The record stores tries and the SD flag. moveToSd is stored as requested, even on versions
      // where createDownloadRequest ignored it when choosing the path.
      DownloadInfo downloadInfo = new DownloadInfo(section, downloadReference);
      downloadInfo.setShouldBeOnSD(moveToSd);
      downloadInfo.setTries(tries);
      RealmStore.saveDownload(context, downloadInfo);
    } catch (Exception e) {
      e.printStackTrace();
      AppUtils.logMessage("state = " + state);
      AppUtils.logException(e);
      // download manager app is disabled
      if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
          || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
        // Posted to the main looper so the toast runs on the UI thread, whichever thread called
        // this.
        new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(context,
            R.string.please_enable_download_manager_message, Toast.LENGTH_SHORT).show());
      }
      // On any failure the section is cancelled. That is a no-op when no DownloadInfo was saved,
      // so the section is put back to not downloaded here as well.
      AudiobookDownloader.cancelDownload(context, section);
      section.setDownloadState(0, context);
    }
  }

  @Nullable
  private static DownloadManager.Request createDownloadRequest(
      Context context, SectionDataRealm section,
      boolean wifiOnly, boolean moveToSd){
    String audioUrl = section.getAudioUrl();
    DownloadManager.Request request;
    // The URL is trimmed first. The Request constructor throws for URIs that are not http or
    // https, and that is caught below.
    Uri uri = Uri.parse(audioUrl.trim());
    try {
      request = new DownloadManager.Request(uri);
    } catch (Exception e) {
      DebugLog.error(e);
      new Handler(Looper.getMainLooper()).post(()->
          Toast.makeText(context, R.string.bad_url_error_message,
              Toast.LENGTH_SHORT).show());
      // startDownloadSection treats null as a bad URL and resets the section state.
      return null;
    }

    if (!wifiOnly || SettingsPrefs.isSafeDownloadingEnabled(context)){
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
    }

    request.setDescription(section.getTitle()).setTitle(section.getTitle());
    boolean moveToSdCard = moveToSd;
    // From Android P on, the file goes to the primary storage directory whatever moveToSd says.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      moveToSdCard = false;
    }
    // The path is storage directory, then audiobook key, then section filename, so all sections of
    // one audiobook share a folder.
    File audioFile = new File(StorageUtils.getStorageDirectory(context, moveToSdCard) + File.separator +
        section.getAudiobookKey() + File.separator + section.getFilename());
    File parentFolder = audioFile.getParentFile();
    if (!parentFolder.exists()){
      parentFolder.mkdirs();
    }
    // The path is set on the section object here, and startDownloadSection saves the section after
    // enqueueing.
    section.setFilePath(audioFile);
    Uri audioUri = Uri.fromFile(audioFile);
    StorageUtils.logStorageDirectories(context);
    // Any old file at the destination is removed so the path is empty before DownloadManager
    // writes to it.
    if (audioFile.exists()){
      audioFile.delete();
    }
    request.setDestinationUri(audioUri);
    return request;
  }

  private static void clearPreviousDownload(Context context, SectionDataRealm section){
    // A section already counted as downloaded is cancelled first, which deletes its DownloadInfo
    // and resets its state.
    if (RealmStore.getDownloadedSections(context).contains(section)){
      DebugLog.trace();
      cancelDownload(context, section);
    }
    // If a record still exists, its file is deleted and its queued download removed, but the
    // record itself is left in place.
    if (RealmStore.getDownloadBySection(context, section) == null) {
    }else{
      if (section.fileExist()) {
        section.deleteFromDisk();
      }
      removeFromDownloadManager(context, section);
    }
  }
  private static void logDownloadAction(Context context){
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    Bundle bundle = new Bundle();
    // Logs the SD-card setting as the string "true" or "false".
    bundle.putString("tosd",
        String.valueOf(SettingsPrefs.isMoveToSdEnabled(context)));
    firebaseAnalytics.logEvent("download_action", bundle);
  }

  public static void cancelDownload(Context context, SectionDataRealm section) {
    DebugLog.debug("handleActionCancelDownload");
    AppUtils.logMessage("handleActionCancelDownload " + section);
    DownloadInfo downloadInfo = removeFromDownloadManager(context, section);
    if (downloadInfo == null) return;
    RealmStore.deleteDownload(context, downloadInfo);
    section.setDownloadState(0, context, true);
    RealmStore.saveSection(context, section);
  }

  public static void downloadSection(Context context, SectionDataRealm section, boolean wifiOnly) {
    startDownloadSection(context, section,
        wifiOnly, 1, SettingsPrefs.isMoveToSdEnabled(context));
  }

  public static void downloadSection(
      Context context, SectionDataRealm section, boolean wifiOnly, int tries){
    startDownloadSection(context, section,
        wifiOnly, tries, SettingsPrefs.isMoveToSdEnabled(context));
  }

  /**
   * wifiOnly is the negation of the safe-downloading setting, and tries starts at 1.
   */
  public static void downloadSection(Context context, SectionDataRealm section){
    startDownloadSection(context, section,
        !SettingsPrefs.isSafeDownloadingEnabled(context), 1,
        SettingsPrefs.isMoveToSdEnabled(context));
  }

  public static void startDownloadSection(Context context, SectionDataRealm section,
      boolean wifiOnly, int tries, boolean moveToSd) {
    logDownloadAction(context);

    // Marked before clearing. A bad URL puts it back and returns before enqueueing and before the
    // section is saved.
    section.setDownloadState(1, context, true);
    clearPreviousDownload(context, section);
    // Deletes the file again after clearing, which covers a file left on disk with no DownloadInfo
    // record.
    if (section.fileExist()) {
      section.deleteFromDisk();
    }
    DownloadManager.Request request =
        AudiobookDownloader.createDownloadRequest(context, section, wifiOnly, moveToSd);
    if (request == null) {
      section.setDownloadState(0, context);
      return;
    }
    // On failure the enqueue step resets the section itself, and the save below still runs with
    // that reset state.
    enqueueWithDownloadManager(context, section, tries, request, moveToSd);
    RealmStore.saveSection(context, section);
    // Announced again once stored, so a refresh reads the state saved here, not the earlier one.
    context.sendBroadcast(new Intent("COMPLETE_ACTION"));
  }

  /**
   * Returns the section's DownloadInfo, or null when none is stored. A RuntimeException from
   * remove is only printed, so the caller still gets the record and can delete it.
   */
  private static DownloadInfo removeFromDownloadManager(Context context, SectionDataRealm section){
    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadInfo download = RealmStore.getDownloadBySection(context, section);
    if (download == null){
      return null;
    }
    try {
      manager.remove(download.getDownloadReference());
    }catch (RuntimeException e){
      e.printStackTrace();
    }
    return download;
  }
}
