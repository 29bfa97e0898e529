// Stand-in for the Cast framework's CastContext (Play services are not served here): there is no
// cast device, so getSharedInstance's task fails.
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class CastContext {
    private CastContext() {
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        return new Task<>(new IllegalStateException("Cast is not available"));
    }
}
