/*
 * Marks whether a result answers the game's request or a server broadcast.
 */
package com.nordanix.plugins.ainapppurchase;

public enum ResponseOrigin {
    PURCHASE_REQUEST,
    SERVER_NOTIFICATION
}
