/*
 * Pairs an Anecdote with an int vote in two public final fields, each set once by the constructor.
 */
package com.elrelix.events;

import com.elrelix.api.model.Anecdote;

public class FactVoteEvent {

    public final Anecdote anecdote;
    public final int vote;

    public FactVoteEvent(Anecdote anecdote, int vote) {
        this.anecdote = anecdote;
        this.vote = vote;
    }

}
