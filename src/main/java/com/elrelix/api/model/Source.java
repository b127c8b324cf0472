/*
 * Link or media attachment of an anecdote, whose type enum drives the isVideo and isImage flags
 * that Anecdote's media helpers read. The target is internal unless target_open says otherwise.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder("type")
public class Source implements Serializable {

    public enum SourceType {
        none,
        unknown,
        audio,
        application,
        image,
        text,
        video
    }

    public enum Target {
        internal,
        external
    }

    @JsonProperty("target_type")
    public SourceType type;
    @JsonProperty("target_uri")
    public String uri;
    @JsonProperty("target_open")
    public Target target = Target.internal;
    public String label;
    public Thumbnail thumbnail;

    public boolean isVideo = false;
    public boolean isImage = false;

    public String getText() {
        return label;
    }

    /**
     * Keeps both flags in step with the type; e.g. video sets isVideo true and isImage false, and
     * any other value such as audio clears both.
     */
    @JsonSetter("type")
    public void setType(SourceType type) {
        this.type = type;
        isVideo = type.equals(SourceType.video);
        isImage = type.equals(SourceType.image);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Thumbnail implements Serializable {
        public String uri;
        public int width;
        public int height;
        @JsonProperty("mime_type")
        public String mime;
    }
}
