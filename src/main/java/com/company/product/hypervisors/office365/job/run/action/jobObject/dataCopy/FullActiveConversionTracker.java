package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Job run state counting the Office 365 items (mailboxes) whose incremental backup had to be run as
 * a full active backup in this run. Job objects run in parallel, so it is safe to use from several
 * threads; an item counted twice counts once.
 */
public class FullActiveConversionTracker {

    private final Set<String> convertedItems = ConcurrentHashMap.newKeySet();

    /**
     * Counts the item, named by its vid or uuid.
     *
     * @return true when the item was not counted yet
     */
    public boolean add(String item) {
        return convertedItems.add(item);
    }

    public int getCount() {
        return convertedItems.size();
    }
}
