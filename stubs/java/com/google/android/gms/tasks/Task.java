// Stand-in for Play services' Task: an asynchronous result. Success listeners are called on the
// main looper; the Activity given with a listener is the context the task may work in.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);
}
