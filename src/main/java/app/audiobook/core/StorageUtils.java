package app.audiobook.core;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import audiobook.realmdata.SectionDataRealm;
import logging.DebugLog;

/**
 * Where downloaded sections are kept, and the removal of files that no downloaded section points
 * at.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The app's audiobook folder on the SD card (the last external files folder) when asked for and
     * present, else on the primary external storage, else in internal storage.
     */
    public static File getStorageDirectory(Context context, boolean onSdCard) {
        File[] external = context.getExternalFilesDirs(null);
        File base = null;
        if (onSdCard && external.length > 1 && external[external.length - 1] != null) {
            base = external[external.length - 1];
        } else if (external.length > 0 && external[0] != null) {
            base = external[0];
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audiobooks");
    }

    public static void logStorageDirectories(Context context) {
        DebugLog.log("StorageUtils", "internal " + getStorageDirectory(context, false)
                + ", sd " + getStorageDirectory(context, true));
    }

    public static void deleteUnhandledFiles(Context context) {
        Set<String> kept = new HashSet<>();
        for (SectionDataRealm section : RealmStore.getDownloadedSections(context)) {
            kept.add(section.getFilePath());
        }
        for (SectionDataRealm section : RealmStore.getDownloadingSections(context)) {
            kept.add(section.getFilePath());
        }
        deleteUnhandled(getStorageDirectory(context, false), kept);
        deleteUnhandled(getStorageDirectory(context, true), kept);
    }

    private static void deleteUnhandled(File folder, Set<String> kept) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteUnhandled(file, kept);
            } else if (!kept.contains(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }
}
