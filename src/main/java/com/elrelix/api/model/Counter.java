/*
 * Per-category counts bound from JSON whose field names differ from their keys: moderate reads
 * preselected_anecdotes and stared reads favored_anecdotes, so trace a value by its JSON key.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Counter {
    @JsonProperty("unread_anecdotes")
    public int unread;
    @JsonProperty("preselected_anecdotes")
    public int moderate;
    @JsonProperty("answered_anecdotes")
    public int answered;
    @JsonProperty("favored_anecdotes")
    public int stared;
    @JsonProperty("followed_anecdotes")
    public int followed;
    @JsonProperty("unread_news")
    public int unread_news;
}
