/*
 * Returns the suggestion pool for the chosen ids by delegating to loadSuggestionPoolAsync.
 */
package sanity.freeaudiobooks.activity

import audiobook.realmdata.AudiobookDataRealm

@Suppress("FunctionName")
internal suspend fun SuggestionsLoader(selectedIds: List<String>): List<AudiobookDataRealm> =
    loadSuggestionPoolAsync(selectedIds)
