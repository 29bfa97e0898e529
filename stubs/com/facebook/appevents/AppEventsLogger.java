// Stand-in for the Facebook SDK's app-events logger (the Facebook SDK is not served here); made by
// AppEventsLogger.newLogger(context). It records nothing outside the process.
package com.facebook.appevents;

import android.content.Context;

import logging.Logger;

public final class AppEventsLogger implements Logger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }

    @Override
    public void log(String message) {
    }
}
