/*
 * One page of coordinates with paging; hasMore stays true until the current page reaches the total
 * page count.
 */
package com.elrelix.api.model;

import java.io.Serializable;
import java.util.List;

public class CoordinatesList implements Paginable, Serializable {
    public Paging paging;
    public List<Coordinates> coordinates;

    @Override
    public boolean hasMore() {
        return paging.currentPage < paging.totalPageCount;
    }
}
