package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's Task: a result or a failure, handed to each listener at once when the
 * task has completed, else when it completes.
 */
public class Task<ResultT> {
    private boolean complete;
    private ResultT result;
    private RuntimeExecutionException failure;
    private final List<Runnable> waiting = new ArrayList<>();

    public ResultT getResult() {
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        whenComplete(() -> {
            if (failure == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    /** Completes the task with result, or with failure when that is not null. */
    public void complete(ResultT result, RuntimeExecutionException failure) {
        this.result = result;
        this.failure = failure;
        complete = true;
        for (Runnable call : waiting) {
            call.run();
        }
        waiting.clear();
    }

    private void whenComplete(Runnable call) {
        if (complete) {
            call.run();
        } else {
            waiting.add(call);
        }
    }
}
