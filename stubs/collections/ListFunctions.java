// Stand-in for the Kotlin standard library's list functions under the renamed package collections
// that the app's decompiled Java calls: each hands on to kotlin.collections.CollectionsKt.
package collections;

import java.util.List;

public final class ListFunctions {
    private ListFunctions() {
    }

    public static <T> T first(List<T> list) {
        return kotlin.collections.CollectionsKt.first(list);
    }

    public static <T> T last(List<T> list) {
        return kotlin.collections.CollectionsKt.last(list);
    }
}
