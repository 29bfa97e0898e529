package sanity.freeaudiobooks.activity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Chip label Composable that displays the emoji and name of a category.
 */
@Suppress("FunctionName")
internal class CategoryChipLabel(
    private val emoji: String?,
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Two spaces separate emoji and name; with no emoji only the name shows.
        Text(if (emoji != null) "$emoji  $label" else label)
    }
}
