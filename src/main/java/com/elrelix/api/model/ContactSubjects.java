/*
 * One page of contact subjects read from the contact_subjects key, ignoring unknown keys at both
 * levels; each subject has a position, id and text, and hasMore checks paging.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactSubjects implements Paginable {
    public Paging paging;

    @JsonProperty("contact_subjects")
    public List<ContactSubject> list;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContactSubject {


        public int position;
        public int id;
        public String subject;
    }


    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
