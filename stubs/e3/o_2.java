// Stand-in for the Facebook SDK's app-events logger under the obfuscated name e3.o_2 that the app
// calls (the Facebook SDK is not served here); made by o_2.b.f(context). It records nothing outside
// the process.
package e3;

import android.content.Context;

import logging.Logger;

public final class o_2 implements Logger {
    private o_2() {
    }

    /** logEvent */
    public void b(String eventName) {
    }

    @Override
    public void log(String message) {
    }

    /** The logger's factory. */
    public static final class b {
        private b() {
        }

        /** newLogger */
        public static o_2 f(Context context) {
            return new o_2();
        }
    }
}
