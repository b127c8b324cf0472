/*
 * One page of anecdotes with its paging block; hasMore is true while the current page is below the
 * total page count.
 */
package com.elrelix.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnecdoteList implements Paginable, Serializable{
    public Paging paging;
    public List<Anecdote> anecdotes = new ArrayList<>();

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
