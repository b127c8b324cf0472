/*
 * News item bound from JSON with unknown keys ignored; unlike Anecdote it carries no author, votes
 * or sources. isCommentable defaults to true, so a payload without is_commentable still reads as
 * commentable.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class News implements Serializable {
    public int id;
    public String title;
    public String summary;
    public String details;
    @JsonProperty("is_commentable")
    public boolean isCommentable = true;
    public String permalink;
    @JsonProperty("comment_count")
    public int commentCount;
    @JsonProperty("posted_on")
    public String postedOn;
    @JsonProperty("published_on")
    public String publishedOn;
    public String uuid;


}
