// Stand-in for Google Play services' PendingResult: here every result is ready at once.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract R await();
}
