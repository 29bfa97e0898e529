// Stand-in for Firebase Remote Config's settings under the obfuscated name D6.o_2 that the app
// calls (Firebase is not served here): the default settings, built by o_2.b_2().c().
package D6;

public final class o_2 {
    private o_2() {
    }

    /** The settings builder. */
    public static final class b_2 {
        /** build */
        public o_2 c() {
            return new o_2();
        }
    }
}
