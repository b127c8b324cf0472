/*
 * One page of votes read from the votes key; hasMore is true while the current page is below the
 * total page count.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VoteList implements Paginable {
    public Paging paging;
    @JsonProperty("votes")
    public List<Vote> list;

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
