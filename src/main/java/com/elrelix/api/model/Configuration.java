/*
 * Client settings bound from a JSON document, where every nested block starts with built-in
 * defaults and unknown keys are dropped at each level. Keys missing from the JSON leave those
 * defaults in place, so a partial document still yields a usable object. Anecdotes and news share
 * one block type holding page size, load trigger, comment settings and text length bounds.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {
    public String locale = "en";

    /**
     * Left null when the JSON has no static_pages block, unlike the other blocks, which start
     * filled.
     */
    public StaticPages static_pages;
    public String global_css;
    public Anecdotes anecdotes = new Anecdotes();
    public Anecdotes news = new Anecdotes();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StaticPages {
        public String network;
        public String book;
        public String help;
        @JsonProperty("faq")
        public String faq;
        @JsonProperty("policy")
        public String policy;
        /**
         * Maps the hyphenated privacy-policy key, which cannot be a Java name.
         */
        @JsonProperty("privacy-policy")
        public String privacyPolicy;
        public String eula;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Anecdotes {
        @JsonProperty("item_count_per_page")
        public int count = 20;
        @JsonProperty("population_loading_trigger_threshold")
        public float populationLoading = 0.5f;
        public Comments comments = new Comments();
        @JsonProperty("summary_characters_count")
        public SummaryCount summaryCount = new SummaryCount();
        @JsonProperty("details_characters_count")
        public SummaryCount detailCount = new SummaryCount();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SummaryCount {
        /**
         * Character bounds of 70 and 300 unless the JSON overrides them; the same type serves both
         * summary and details counts.
         */
        public int min = 70;
        public int max = 300;
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Comments {
        public Thresholds thresholds = new Thresholds();
        @JsonProperty("population_loading_trigger_threshold")
        public float populationLoading = 0.5f;
        @JsonProperty("item_count_per_page")
        public int count = 20;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Thresholds {
        /**
         * Defaults 5 and -30; a value like hidden fits AnecdoteComment.hideComment, where a net
         * score of -31 hides and -30 does not.
         */
        public int best = 5;
        public int hidden = -30;
    }

}
