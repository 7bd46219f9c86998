package com.company.product.libs.office365.services.graph.progress;

/**
 * Lets a long Graph call (paging through sites, members...) ask whether it should stop early.
 */
@FunctionalInterface
public interface StopListener {

    boolean isStopped();
}
