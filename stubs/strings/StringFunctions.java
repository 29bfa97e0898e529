// Stand-in for the Kotlin standard library's string functions under the renamed package strings
// that the app's decompiled Java calls: hands on to kotlin.text.StringsKt.
package strings;

import java.util.List;

public final class StringFunctions {
    private StringFunctions() {
    }

    /** split with Kotlin's default arguments: bit 2 of mask defaults ignoreCase, bit 4 limit. */
    public static List<String> split$default(CharSequence text, String[] delimiters, boolean ignoreCase,
            int limit, int mask, Object marker) {
        return kotlin.text.StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase,
                (mask & 4) == 0 ? limit : 0);
    }
}
