/*
 * One page of anecdote comments; hasMore is true while the current page is below the total page
 * count.
 */
package com.elrelix.api.model;

import java.util.List;

public class CommentList implements Paginable {
    public Paging paging;
    public List<AnecdoteComment> comments;

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
