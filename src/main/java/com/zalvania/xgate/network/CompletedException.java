/*
 * Checked exception that has only the standard message and cause constructors of Exception and no
 * state of its own.
 */
package com.zalvania.xgate.network;

public class CompletedException extends Exception {

    public CompletedException() {
    }

    public CompletedException(String detailMessage) {
        super(detailMessage);
    }

    public CompletedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CompletedException(Throwable throwable) {
        super(throwable);
    }

}
