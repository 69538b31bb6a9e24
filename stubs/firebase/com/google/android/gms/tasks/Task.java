// Stand-in for Play services Tasks, as Firebase's stand-in hands out its token: only the members
// the app calls. The token is made on this device, so a task here is finished with its result and
// never fails.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
