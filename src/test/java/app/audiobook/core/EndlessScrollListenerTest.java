/*
 * Tests EndlessScrollListener with a LinearLayoutManager whose item count and last visible
 * position come from two fields. Scrolling is simulated by setting lastVisible and calling
 * onScrolled directly, and onLoadMore records each page it is asked for.
 */
package app.audiobook.core;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {
    private int itemCount;
    private int lastVisible;

    @Test
    public void asksForNextPageNearTheEndOnlyOnceUntilTheListGrows() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getItemCount() {
                return itemCount;
            }

            @Override
            public int findLastVisibleItemPosition() {
                return lastVisible;
            }
        };
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        };

        itemCount = 20;
        scrollTo(listener, 10);
        scrollTo(listener, 15);
        // With 20 items, position 15 triggers nothing and position 16 triggers page 1, four short
        // of the count.
        assertEquals(List.of(), pages);
        scrollTo(listener, 16);
        assertEquals(List.of(1), pages);
        scrollTo(listener, 19);
        // Position 19 asks for nothing more, because the next page waits until the list grows.
        assertEquals(List.of(1), pages);

        itemCount = 40;
        // After the list grows to 40, position 20 is still far from the end. Page 2 fires at 36,
        // again four short of the count.
        scrollTo(listener, 20);
        assertEquals(List.of(1), pages);
        scrollTo(listener, 36);
        assertEquals(List.of(1, 2), pages);
    }

    private void scrollTo(EndlessScrollListener listener, int position) {
        lastVisible = position;
        // The listener reads positions from the layout manager given at construction, so a null
        // view and a downward dy of 10 are enough.
        listener.onScrolled(null, 0, 10);
    }
}
