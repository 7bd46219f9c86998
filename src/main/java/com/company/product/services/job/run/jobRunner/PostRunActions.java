package com.company.product.services.job.run.jobRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Work that job objects queue for after the job run: the discovery items to refresh.
 */
public class PostRunActions {
    private final Set<String> diToUpdate = Collections.synchronizedSet(new HashSet<>());

    public Set<String> getDiToUpdate() {
        return diToUpdate;
    }
}
