package com.facebook;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project): a failed sign-in.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
