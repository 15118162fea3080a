// Stand-in for Google Play services' Tasks: already completed tasks, whose listeners run at once.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;

        CompletedTask(TResult result) {
            this.result = result;
        }

        @Override
        public TResult getResult() {
            return result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            // Runs at once; Play services posts the listener to the main thread.
            listener.onComplete(this);
            return this;
        }
    }
}
