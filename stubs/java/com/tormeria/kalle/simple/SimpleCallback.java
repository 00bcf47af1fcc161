/*
 * Stand-in for com.tormeria.kalle.simple.SimpleCallback of the HTTP library com.tormeria.kalle (not served by any
 * registry). Called on the main thread: onResponse or onException, then onEnd.
 */
package com.tormeria.kalle.simple;

public abstract class SimpleCallback<S> {

    public abstract void onResponse(SimpleResponse<S, String> response);

    public void onException(Exception e) {
    }

    public void onEnd() {
    }
}
