/*
 * Paging block shared by the list models; their hasMore compares currentPage with totalPageCount,
 * so page 2 of 5 means more remain and page 5 of 5 means none.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Paging implements Serializable {
    @JsonProperty("current_item_count")
    public int currentItemCount;
    @JsonProperty("current_page")
    public int currentPage;
    @JsonProperty("total_item_count")
    public int totalItemCount;
    @JsonProperty("item_count_per_page")
    public int itemCountPerPage;
    @JsonProperty("total_page_count")
    public int totalPageCount;
}
