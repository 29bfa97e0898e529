/*
 * Robolectric tests of AudiobookDownloader against the shadowed DownloadManager and RealmStore.
 * Each test builds a section for book key emma whose filename is the last part of its URL, then
 * checks the queued request, the stored section's downloadState and the download record. States
 * seen here are 0 when not downloaded, 1 once queued and 2 after completion. The downloads
 * provider package is installed before each test, and one test removes it to force the failure
 * path.
 */
package app.audiobook.core

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.PreferenceManager
import audiobook.realmdata.SectionDataRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sanity.freeaudiobooks.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudiobookDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow records enqueued requests, so their count and fields can be read back.
     */
    private val manager = shadowOf(context.getSystemService(DownloadManager::class.java))

    @Before
    fun installTheDownloadsProvider() = installDownloadsProvider()

    private fun section(url: String) = SectionDataRealm().apply {
        audioUrl = url
        filename = url.substringAfterLast('/')
        audiobookKey = "emma"
    }

    private fun stored(section: SectionDataRealm) = RealmStore.getSectionByUrl(context, section.audioUrl)

    /**
     * The request is found through the reference stored in the section's download record, so that
     * record must exist.
     */
    private fun request(section: SectionDataRealm) =
        shadowOf(manager.getRequest(RealmStore.getDownloadBySection(context, section).downloadReference))

    @Test
    fun anEnqueuedDownloadIsRecordedAndItsCompletionMarksTheSectionDownloaded() {
        val section = section("http://localhost/download/emma/emma_01.mp3")
        AudiobookDownloader.downloadSection(context, section)
        assertEquals(1, manager.requestCount)
        assertEquals(section.audioUrl, request(section).uri.toString())
        // The destination is the audiobooks folder, then the book key, then the filename.
        assertTrue(request(section).destination.path!!.endsWith("/audiobooks/emma/emma_01.mp3"))
        assertEquals(1, stored(section).downloadState)

        val reference = RealmStore.getDownloadBySection(context, section).downloadReference
        // The broadcast log is cleared so the later check sees only broadcasts sent in reaction to
        // the completion.
        shadowOf(context).clearBroadcastIntents()
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, reference))
        // The completion broadcast is delivered on the main looper, which must be idled before the
        // store is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, stored(section).downloadState)
        // Completion drops the download record by its reference.
        assertFalse(RealmStore.hasDownload(context, reference))
        // COMPLETE_ACTION is one of the actions DataActivity screens register for to refresh their
        // data.
        assertTrue(shadowOf(context).broadcastIntents.any { it.action == "COMPLETE_ACTION" })
    }

    @Test
    fun aCancelledDownloadLeavesTheQueueAndTheStore() {
        val section = section("http://localhost/download/emma/emma_02.mp3")
        AudiobookDownloader.downloadSection(context, section)
        AudiobookDownloader.cancelDownload(context, section)
        // Cancelling removes the request from the manager, so the count falls back to zero.
        assertEquals(0, manager.requestCount)
        assertNull(RealmStore.getDownloadBySection(context, section))
        assertEquals(0, stored(section).downloadState)
    }

    @Test
    fun theSafeDownloadingSettingKeepsDownloadsOnWifi() {
        val anyNetwork = section("http://localhost/download/emma/emma_01.mp3")
        AudiobookDownloader.downloadSection(context, anyNetwork)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefSafeDownloading", true).commit()
        val wifiOnly = section("http://localhost/download/emma/emma_02.mp3")
        AudiobookDownloader.downloadSection(context, wifiOnly)
        // 0.inv() has every bit set, which allows any network. That is the first download's value,
        // made before prefSafeDownloading was set. The second download, made after the setting,
        // allows only NETWORK_WIFI.
        assertEquals(listOf(0.inv(), DownloadManager.Request.NETWORK_WIFI),
            listOf(request(anyNetwork).allowedNetworkTypes, request(wifiOnly).allowedNetworkTypes))
    }

    @Test
    fun aBadUrlIsRefusedWithAToastAndNothingIsQueued() {
        // The URL uses the ftp scheme rather than http.
        val section = section("ftp://localhost/emma_01.mp3")
        AudiobookDownloader.downloadSection(context, section)
        // The toast is posted to the main looper, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.bad_url_error_message), ShadowToast.getTextOfLatestToast())
        assertEquals(0, manager.requestCount)
        assertEquals(0, RealmStore.getAllDownloads(context).size)
        assertNull(stored(section))
        // The section object passed in also keeps state 0.
        assertEquals(0, section.downloadState)
    }

    @Test
    fun aDownloadThatCannotBeQueuedIsStoredAsNotDownloaded() {
        // Removing the provider package makes queueing fail. The section is still saved, with
        // state 0.
        shadowOf(context.packageManager).removePackage("com.android.providers.downloads")
        val section = section("http://localhost/download/emma/emma_01.mp3")
        AudiobookDownloader.downloadSection(context, section)
        assertEquals(0, manager.requestCount)
        assertEquals(0, stored(section).downloadState)
    }

    @Test
    fun filesThatNoDownloadedSectionPointsAtAreDeleted() {
        val folder = File(StorageUtils.getStorageDirectory(context, false), "emma").apply { mkdirs() }
        val kept = File(folder, "emma_01.mp3").apply { writeText("audio") }
        val stray = File(folder, "old.mp3").apply { writeText("audio") }
        RealmStore.saveSection(context, section("http://localhost/download/emma/emma_01.mp3").apply {
            setFilePath(kept)
            setDownloadState(2, context)
        })
        // Only files pointed at by a section stored with state 2 survive. old.mp3 has no section,
        // so it is removed.
        StorageUtils.deleteUnhandledFiles(context)
        assertEquals(listOf(true, false), listOf(kept.exists(), stray.exists()))
    }
}

/** The system's download manager app, which AudiobookDownloader asks about before enqueueing. */
fun installDownloadsProvider() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
