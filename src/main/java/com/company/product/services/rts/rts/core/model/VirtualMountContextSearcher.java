package com.company.product.services.rts.rts.core.model;

/**
 * What a virtual mount session searches with: the searcher of the application whose data the
 * session last listed (Exchange mailboxes, Exchange items, SQL tables). A session keeps one at a
 * time, and listing another kind of data swaps it.
 */
public interface VirtualMountContextSearcher {
}
