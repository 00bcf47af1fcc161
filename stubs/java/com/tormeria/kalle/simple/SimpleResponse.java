/*
 * Stand-in for com.tormeria.kalle.simple.SimpleResponse of the HTTP library com.tormeria.kalle (not served by any
 * registry): the HTTP code and, on a 2xx code, the body.
 */
package com.tormeria.kalle.simple;

public final class SimpleResponse<S, F> {

    private final int code;
    private final S succeed;

    public SimpleResponse(int code, S succeed) {
        this.code = code;
        this.succeed = succeed;
    }

    public boolean isSucceed() {
        return code / 100 == 2;
    }

    public S succeed() {
        return succeed;
    }
}
