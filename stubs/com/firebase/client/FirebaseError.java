// Stand-in for the Firebase client's FirebaseError (not available here): why a listener was cancelled. The in-process
// store of the Firebase stand-in never refuses a listener, so none is made by it.
package com.firebase.client;

public class FirebaseError {
    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + code + " " + message;
    }
}
