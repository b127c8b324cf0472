/*
 * Defines action names for app-wide broadcasts and builds the matching Intents; the login-change
 * intent carries a boolean "login" extra, and the counter update carries none.
 */
package com.elrelix.api;

import android.content.Intent;

public class Broadcast {

    public static final String LOGGED_USER_CHANGED = "com.elrelix.action.LOGGED_USER_CHANGED";
    public static final String UPDATE_COUNTER = "com.elrelix.action.UPDATE_COUNTER";

    public static Intent LoggedUserChanged(boolean login) {
        return new Intent(LOGGED_USER_CHANGED).putExtra("login", login);
    }

    public static Intent UpdateCounter() {
        return new Intent(UPDATE_COUNTER);
    }
}
