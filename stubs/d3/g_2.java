// Stand-in for the Facebook SDK's callback manager under the obfuscated name d3.g_2 that the app
// calls (the Facebook SDK is not served here); made by g_2.a_2.a().
package d3;

public final class g_2 {
    private g_2() {
    }

    /** The factory. */
    public static final class a_2 {
        private a_2() {
        }

        /** create */
        public static g_2 a() {
            return new g_2();
        }
    }
}
