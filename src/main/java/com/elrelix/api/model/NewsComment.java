/*
 * Comment on a news item as plain public fields with unknown keys ignored; it keeps the status key
 * that AnecdoteComment drops and has no own-vote or hide logic.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewsComment {
    public int id;
    public String uuid;
    public String body;
    public String status;

    public String platform;

    @JsonProperty("vote_up_count")
    public int voteUpCount;
    @JsonProperty("vote_down_count")
    public int voteDownCount;

    @JsonProperty("updated_on")
    public String updatedOn;
    @JsonProperty("posted_on")
    public String postedOn;

    public User user;
    public NewsComment parent;

}
