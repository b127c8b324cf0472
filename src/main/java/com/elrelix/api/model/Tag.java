/*
 * Tag or category with slug, id, name, a numeric type and an optional parent tag;
 * extended_information is ignored, and toString returns the name alone.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties("extended_information")
public class Tag implements Serializable {
    public String slug;
    public int id;
    public String name;
    public int type;

    public Tag parent;

    @Override
    public String toString() {
        return name;
    }
}
