/*
 * Checked exception that carries no message or cause of its own.
 */
package com.elrelix.api.async;

public class CancelledException extends Exception {

    private static final long serialVersionUID = 1L;
}
