/*
 * Lets callers of any paged list model ask whether another page exists.
 */
package com.elrelix.api.model;

public interface Paginable {
    boolean hasMore();
}
