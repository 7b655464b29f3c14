package de.galriren.adventure.cloud;

import java.io.IOException;
import java.util.Objects;

/**
 * A failed cloud call. statusCode is the HTTP status, or 0 when the failure is local (network,
 * protocol or a client-side check); retryable tells the caller whether backing off and trying
 * again can help.
 */
public final class CloudApiException extends IOException {
    private final int statusCode;
    private final boolean retryable;
    private final String code;

    public CloudApiException(int statusCode, boolean retryable, String code) {
        // The code doubles as the exception message, so it is what getMessage returns and what
        // logs show.
        super(Objects.requireNonNull(code, "code"));
        this.statusCode = statusCode;
        this.retryable = retryable;
        this.code = code;
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean retryable() {
        return retryable;
    }

    public String code() {
        return code;
    }
}
