// Stand-in for Play services' Task (Play services are not served here): a task that has failed, as
// every task of the stand-ins does; success listeners are never called, failure listeners at once.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final Exception failure;

    public Task(Exception failure) {
        this.failure = failure;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        listener.onFailure(failure);
        return this;
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception exception);
    }
}
