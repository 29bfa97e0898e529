package sanity.freeaudiobooks.activity

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A single cover thumbnail in the intro marquee. The item index cycles
 * through [ids] so a handful of covers fill the whole strip; each cover is
 * cropped to [coverSize] with rounded corners.
 */
@Suppress("FunctionName")
internal class CoverMarqueeItem(
    private val ids: List<Int>,
    private val coverSize: Float,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The modulo lets the list hold more items than covers: with 5 ids, index 12 shows ids[2].
        // An empty ids list throws ArithmeticException here.
        Image(
            painter = painterResource(ids[index % ids.size]),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(coverSize.dp).clip(RoundedCornerShape(8.dp)),
        )
    }
}
