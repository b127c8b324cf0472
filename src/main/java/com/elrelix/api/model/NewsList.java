/*
 * One page of news read from the news key; hasMore is true while the current page is below the
 * total page count.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class NewsList implements Paginable, Serializable {
    public Paging paging;
    @JsonProperty("news")
    public List<News> list;

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
