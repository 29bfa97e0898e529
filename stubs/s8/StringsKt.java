// Stand-in for the Kotlin standard library's StringsKt under the renamed package s8 that the
// billing code (billing.PremiumDialog) calls: hands on to kotlin.text.StringsKt.
package s8;

public final class StringsKt {
    private StringsKt() {
    }

    /** equals, optionally ignoring case */
    public static boolean y(String first, String second, boolean ignoreCase) {
        return kotlin.text.StringsKt.equals(first, second, ignoreCase);
    }
}
