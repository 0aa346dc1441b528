/*
 * A checked exception carrying only a message, for a store request that failed.
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestFailedException extends Exception {
    public RequestFailedException(String message) {
        super(message);
    }
}
