// Stand-in for Firebase Remote Config's settings (Firebase is not served here): the default
// settings, built by FirebaseRemoteConfigSettings.Builder().build().
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static final class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
