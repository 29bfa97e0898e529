package sanity.freeaudiobooks.activity

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Suggestion toggle callback that adds or removes a key from the
 * selected-keys list based on the checkbox state.
 */
@Suppress("FunctionName")
internal class SelectionToggle(
    private val selected: SnapshotStateList<String>,
    private val key: String?
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checking with a null key throws. Checking twice adds a duplicate; unchecking removes one
        // copy.
        if (checked) selected.add(key!!) else selected.remove(key)
    }
}
