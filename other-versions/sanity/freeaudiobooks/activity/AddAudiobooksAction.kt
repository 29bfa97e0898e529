/*
 * Merges the given books on the IO dispatcher, then resumes in the caller's context.
 */
package sanity.freeaudiobooks.activity

import android.content.Context
import audiobook.realmdata.AudiobookDataRealm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal suspend fun AddAudiobooksAction(
    onDone: () -> Unit,
    context: Context,
    audiobooks: List<AudiobookDataRealm>
) {
    withContext(Dispatchers.IO) { AddAudiobooksCoroutine(context, audiobooks) }
    // Skipped if the merge throws, since the exception propagates first.
    onDone()
}
