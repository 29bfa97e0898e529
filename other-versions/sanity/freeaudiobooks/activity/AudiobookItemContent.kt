package sanity.freeaudiobooks.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import audiobook.realmdata.AudiobookDataRealm

/**
 * Per-item content for the suggestions list. Shows a [SuggestionRow] for the
 * book at the given index, checked when its key is in [selected], and forwards
 * user toggles to a [SelectionToggle] remembered per key.
 */
@Suppress("FunctionName")
internal class AudiobookItemContent(
    private val items: List<AudiobookDataRealm>,
    private val selected: SnapshotStateList<String>,
    private val wizardState: WizardState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val book = items[index]
        val key = suggestionKeyOf(book)
        // Reading the snapshot list here makes the row recompose when its key is toggled.
        val checked = selected.contains(key)
        // Keyed on the book's key, so a slot reused for another book gets a fresh toggle.
        val onToggle = remember(key) { SelectionToggle(selected, key) }
        SuggestionRow(book, checked, wizardState, onToggle)
    }
}
