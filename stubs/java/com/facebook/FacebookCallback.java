package com.facebook;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project): how a sign-in ends.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
