/*
 * Serializable map point with an id and float longitude and latitude, bound by field name.
 */
package com.elrelix.api.model;

import java.io.Serializable;

public class GeoCoordinate implements Serializable {
    public int id;
    public float longitude;
    public float latitude;
}
