/*
 * Holds GCM string constants; GCM_SENDER is passed to GCMRegistrar.register.
 */
package com.elrelix.messaging;

public class GCMUtil {

    public static final String GCM_APP_VERSION = "GCM_APP_VERSION";
    public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";

}
