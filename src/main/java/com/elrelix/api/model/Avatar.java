/*
 * Image reference holding a URI, a width and a height as plain fields.
 */
package com.elrelix.api.model;

public class Avatar {
    public String uri;
    public int width;
    public String height;
}
