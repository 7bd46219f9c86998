package com.company.product.services.job.run.jobRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * What a site recovery test created and must remove afterwards: the isolated network made on each
 * host, keyed by host vid.
 */
public class SiteRecoveryTestCleanupInfo {
    private final Map<String, String> hostVidToIsolatedNetwork = new HashMap<>();

    public synchronized String getIsolatedNetwork(String hostVid) {
        return hostVidToIsolatedNetwork.get(hostVid);
    }

    public synchronized void accountIsolatedNetwork(String hostVid, String networkUuid) {
        hostVidToIsolatedNetwork.put(hostVid, networkUuid);
    }
}
