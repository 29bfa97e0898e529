// Stand-in for the Facebook SDK's callback manager (the Facebook SDK is not served here); made by
// CallbackManager.Factory.create().
package com.facebook;

public final class CallbackManager {
    private CallbackManager() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
