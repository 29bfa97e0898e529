/*
 * Hands the books and context straight to mergeRecommendedAudiobooks and adds no threading of its
 * own.
 */
package sanity.freeaudiobooks.activity

import android.content.Context
import audiobook.realmdata.AudiobookDataRealm

@Suppress("FunctionName")
internal suspend fun AddAudiobooksCoroutine(
    context: Context,
    audiobooks: List<AudiobookDataRealm>
) {
    mergeRecommendedAudiobooks(context, audiobooks)
}
