package com.google.android.play.core.tasks;

/** Stand-in for Play Core's listener for a Task's result. */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
