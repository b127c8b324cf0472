/*
 * Comment on an anecdote, bound from JSON through private fields with getters and setters, with
 * the status key ignored. The vote counts feed hideComment, which decides visibility from the net
 * score against a threshold the caller passes in.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties("status")
public class AnecdoteComment implements Serializable {
    private String body;
    private int id;
    @JsonProperty("posted_on")
    private String postedOn;
    private String platform;
    @JsonProperty("updated_on")
    private String updatedOn;
    private String uuid;

    @JsonProperty("vote_up_count")
    private int voteUpCount;
    @JsonProperty("vote_down_count")
    private int voteDownCount;

    /**
     * Own vote of the current user, 0 until set.
     */
    private int myVote = 0;

    @JsonProperty("user")
    private User author = new User();
    /**
     * Another comment of the same type, bound from a nested parent object.
     */
    private AnecdoteComment parent;

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMyVote() {
        return myVote;
    }

    public void setMyVote(int myVote) {
        this.myVote = myVote;
    }

    public AnecdoteComment getParent() {
        return parent;
    }

    public void setParent(AnecdoteComment parent) {
        this.parent = parent;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getVoteDownCount() {
        return voteDownCount;
    }

    public void setVoteDownCount(int voteDownCount) {
        this.voteDownCount = voteDownCount;
    }

    public int getVoteUpCount() {
        return voteUpCount;
    }

    public void setVoteUpCount(int voteUpCount) {
        this.voteUpCount = voteUpCount;
    }

    /**
     * Hides when the net score (up minus down) is strictly below hiddenAt; e.g. 2 up and 35 down
     * gives -33, below -30, so it hides, while exactly -30 stays visible.
     */
    public boolean hideComment(int hiddenAt) {
        return (voteUpCount - voteDownCount) < hiddenAt;
    }
}
