// Stands in for Google Play services' PendingResult: the stand-in APIs finish their work before
// returning, so await() hands back the finished result.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
