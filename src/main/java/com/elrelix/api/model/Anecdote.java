/*
 * Jackson-bound model of one anecdote as the API returns it, with snake_case keys mapped onto
 * public fields and unknown keys dropped. Next to the server fields it holds flags with defaults,
 * such as isFavorite, isFollowed, markAsReaded and myVote. The media helpers scan sources in list
 * order and count a source only when it has the matching type flag and a non-null thumbnail, so
 * hasImage, hasVideo, hasMedia, anecdoteImage and anecdoteVideo agree.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Anecdote implements Serializable {
    public int id;
    public String title;
    public String summary;
    public String details;
    @JsonProperty("vote_up_count")
    public int voteUpCount;
    @JsonProperty("vote_down_count")
    public int voteDownCount;
    @JsonProperty("comment_count")
    public int commentCount;
    @JsonProperty("updated_on")
    public String updatedOn;
    @JsonProperty("created_on")
    public String createdOn;
    @JsonProperty("published_on")
    public String publishedOn;
    public User user;
    public List<SCMBDate> dates;
    @JsonProperty("geo_coordinates")
    public List<GeoCoordinate> geoCoordinates;
    public List<Tag> tags;
    /**
     * Starts as an empty list so a payload without sources gives empty scans; the null checks
     * below still cover a list set to null.
     */
    public List<Source> sources = new ArrayList<>();

    public boolean hasImage() {
        if(sources != null) {
            for(int i = 0, len = sources.size(); i < len; i++) {
               // A source flagged as image but lacking a thumbnail is skipped; e.g. sources [image
               // without thumbnail, image with thumbnail] returns true at the second entry.
               if(sources.get(i).isImage && sources.get(i).thumbnail != null)
                   return true;
            }
        }
        return false;
    }

    public boolean hasVideo() {
        if(sources != null) {
            for(int i = 0, len = sources.size(); i < len; i++) {
                if(sources.get(i).isVideo && sources.get(i).thumbnail != null)
                    return true;
            }
        }
        return false;
    }

    public boolean hasMedia() {
        return hasImage() || hasVideo();
    }


    /**
     * Returns the first source that passes the hasImage test, or null exactly when hasImage would
     * be false.
     */
    public Source anecdoteImage() {
        if(sources != null) {
            for(int i = 0, len = sources.size(); i < len; i++) {
                if(sources.get(i).isImage && sources.get(i).thumbnail != null)
                    return sources.get(i);
            }
        }
        return null;
    }

    /**
     * Same scan as hasVideo, returning the first matching source instead of true, or null when
     * none match.
     */
    public Source anecdoteVideo() {
        if(sources != null) {
            for(int i = 0, len = sources.size(); i < len; i++) {
                if(sources.get(i).isVideo && sources.get(i).thumbnail != null)
                    return sources.get(i);
            }
        }
        return null;
    }

    public String status;
    @JsonProperty("is_commentable")
    public boolean isCommentable;
    @JsonProperty("is_premium")
    public boolean isPremium;
    public boolean isVerified;
    public int myVote = 0;
    public String uuid;
    @JsonProperty("top_flag")
    public int topFlag;
    @JsonProperty("author_name")
    public String authorName;
    public String permalink;
    @JsonProperty("related_anecdote_count")
    public int relatedCount;

    public boolean isFavorite = false;
    public boolean isFollowed = false;

    public boolean markAsReaded = false;

    /**
     * Derives isVerified from the authenticity string instead of storing it; the match ignores
     * case, so "Verified" and "VERIFIED" set true and any other value sets false.
     */
    @JsonSetter("authenticity")
    public void setAuthenticity(String authenticity) {
        isVerified = authenticity.equalsIgnoreCase("verified");
    }

    /**
     * Prefers author_name and falls back to the linked user's username only when author_name is
     * absent.
     */
    public String author() {
        return authorName == null ? user.getUsername() : authorName;
    }
}
