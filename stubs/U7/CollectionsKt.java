// Stand-in for the Kotlin standard library's CollectionsKt under the renamed package U7 that the
// billing code (billing.PremiumDialog) calls: each member hands on to
// kotlin.collections.CollectionsKt.
package U7;

import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class CollectionsKt {
    private CollectionsKt() {
    }

    /** removeAll: removes the elements that match the predicate. */
    public static <T> boolean D(List<T> list, Function1<? super T, Boolean> predicate) {
        return kotlin.collections.CollectionsKt.removeAll(list, predicate);
    }

    /** listOf: a list of the one element. */
    public static <T> List<T> e(T element) {
        return kotlin.collections.CollectionsKt.listOf(element);
    }

    /** addAll: adds every element of the iterable. */
    public static <T> boolean z(Collection<? super T> collection, Iterable<? extends T> elements) {
        return kotlin.collections.CollectionsKt.addAll(collection, elements);
    }
}
