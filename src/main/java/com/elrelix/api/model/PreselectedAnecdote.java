/*
 * Wraps an anecdote with its accepted and refused percentages, read from accepted_percent and
 * refused_percent; unknown keys are ignored.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PreselectedAnecdote implements Serializable {
    public int id;
    public Anecdote anecdote;
    @JsonProperty("accepted_percent")
    public int accepted;
    @JsonProperty("refused_percent")
    public int refused;
}
