/*
 * Date split into year, month and day, plus the full_date string, bound from JSON.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SCMBDate implements Serializable {
    public int year;
    public int month;
    public int day;
    @JsonProperty("full_date")
    public String fullDate;
}
