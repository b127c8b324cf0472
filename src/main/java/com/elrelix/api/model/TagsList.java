/*
 * One page of tags that accepts its list under either the tags or the categories key; both land in
 * the same field, and hasMore compares current and total page counts.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class TagsList implements Paginable {
    public Paging paging;
    @JsonProperty("tags")
    public List<Tag> list;

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }

    // the list may also come under "categories"
    @JsonSetter("categories")
    public void setCategories(List<Tag> list) {
        this.list = list;
    }
}
