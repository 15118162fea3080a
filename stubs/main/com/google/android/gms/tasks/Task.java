// Stand-in for Google Play services' tasks Task: the result of an operation, with completion listeners.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract TResult getResult();

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
