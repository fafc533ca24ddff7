/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.notifications;

/** A marketing push message as shown to the user: title, text (alert) and the page to open. */
public final class NotificationMessage {
    public String title;
    public String alert;
    public String url;
}
