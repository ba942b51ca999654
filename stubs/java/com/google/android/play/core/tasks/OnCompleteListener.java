package com.google.android.play.core.tasks;

/** Stand-in for Play Core's listener for a completed Task. */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
