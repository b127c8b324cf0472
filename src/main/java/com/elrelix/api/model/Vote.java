/*
 * A vote's value and timestamps, with the target given as a nested anecdote or comment object
 * whose id is copied into this vote's id. setAnecdote, setComment and setId all write the same
 * field, so whichever is applied last decides the id.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Vote {
    public int id;
    public int value;
    @JsonProperty("casted_on")
    public String castedOn;
    @JsonProperty("updated_on")
    public String updatedOn;

    public String getCastedOn() {
        return castedOn;
    }

    public int getId() {
        return id;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public int getValue() {
        return value;
    }

    public class AnecdoteVote {
        public int id;
    }

    public class CommentVote {
        public int id;
    }

    // the id is taken from the nested anecdote or comment
    @JsonProperty("anecdote")
    public void setAnecdote(AnecdoteVote vote) {
        // Overwrites any id already set from an id key or a comment object.
        this.id = vote.id;
    }

    public void setCastedOn(String castedOn) {
        this.castedOn = castedOn;
    }

    @JsonProperty("comment")
    public void setComment(CommentVote vote) {
        this.id = vote.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
