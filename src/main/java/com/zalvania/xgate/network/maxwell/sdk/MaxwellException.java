/*
 * Defines a checked exception whose four constructors pass an optional message and cause unchanged
 * to Exception.
 */
package com.zalvania.xgate.network.maxwell.sdk;

public class MaxwellException extends Exception {
    public MaxwellException() {
        super();
    }

    public MaxwellException(String message) {
        super(message);
    }

    /**
     * Keeps the cause chained beneath this message.
     */
    public MaxwellException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaxwellException(Throwable cause) {
        super(cause);
    }
}
