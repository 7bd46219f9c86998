/*
 * Returns a clock reading for immutable-lock use, taken from the storage server behind an S3
 * bucket or an Azure blob container instead of the local host. getRepositoryServerTime picks a
 * branch by repository type. Each branch checks that the type supports object lock and serves a
 * fresh cached value if one exists. Otherwise it resolves the bucket or storage account inside a
 * resolver read closure and asks the provider utility for the server time. A fetched time is
 * stored with the local time of caching in a static map shared by all instances and guarded by
 * synchronizing on that map. Any failure to reach the server returns the local time, which is not
 * cached.
 */
package com.company.product.services.backup.repository;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.TYPE;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Get bucket or blob repository time.
 * <p>
 * Usage: Immutable lock needs more precise time base on the storage server.
 */
@Service
public class BackupRepositoryTimeService {
    /**
     * This value is to keep repository type and it server datetime up to 5 minutes
     */
    private static final Map<TYPE, Pair<DateTime, DateTime>> SERVER_TIME_CACHED_LIST = new HashMap<>();
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 5 = 300000, five minutes.
     */
    private static final long SERVER_TIME_CACHED_EXPIRED = 1000L * 60 * 5;


    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Only AMAZON_S3 and AZURE_BLOB pass this switch, and each branch checks its own object-lock
     * predicate again, so a type can still be rejected there.
     */
    public DateTime getRepositoryServerTime(BackupRepository br) throws FeatureNotSupportedException {
        switch (br.getType()) {
            case AMAZON_S3:
                return getS3RepositoryTime(br);
            case AZURE_BLOB:
                return getAzureBlobRepositoryTime(br);
            default:
                throw new FeatureNotSupportedException();
        }
    }

    private DateTime getS3RepositoryTime(BackupRepository br) {
        br = this.gr.reattach(br);
        // This first reading is the fallback returned when the bucket cannot be resolved; it is
        // read again after the network call.
        DateTime now = DateTime.now();
        TYPE repoType = br.getType();
        String brName = br.getName();
        if (!TYPE.supportsS3ObjectLock(repoType)) {
            throw new FeatureNotSupportedException();
        }

        // The cache is keyed by repository type, not by repository, so all S3 repositories share
        // one reading during its five minutes.
        DateTime serverTime = this.getCacheServerTime(repoType);
        if (serverTime != null) {
            return serverTime;
        }

        // Get Bucket and its region
        Bucket bucket = null;
        try {
            // The anonymous closure needs an effectively final reference, and br was reassigned
            // above.
            final BackupRepository finalBr = br;
            bucket = this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                public <T> T execute() {
                    BackupRepository localBr = gr.reattach(finalBr);
                    Bucket localBucket = localBr.getBucket();
                    // Initializes the region's discovery item while still inside the read closure,
                    // before the bucket is handed to code outside it.
                    gr.initialize(localBucket.getRegion().getDiscoveryItem());
                    return (T) localBucket;
                }
            });
        } catch (Exception e) {
            // The error is logged and swallowed; bucket stays null and the local-time path below
            // runs.
            alerter.error(e);
        }
        if (bucket == null) {
            alerter.l7info("services.backup.bo.lock.server.time.local", brName, now);
            return now;
        }

        // Get S3 server time
        serverTime = AwsUtils.getServerTime(bucket);
        // Read again after the network call so the fallback, and the cache time paired with
        // serverTime, reflect when the reply arrived rather than when the method started.
        now = DateTime.now();
        if (serverTime == null) {
            alerter.l7warn("services.backup.bo.lock.server.time.failed", brName, now);
            return now;
        }

        // Only a successful server reading is cached; both fallback paths leave the cache empty so
        // the next call retries.
        this.addCacheServerTime(repoType, serverTime, now);
        alerter.l7warn("services.backup.bo.lock.server.time.success", brName, serverTime);
        return serverTime;
    }

    private DateTime getAzureBlobRepositoryTime(BackupRepository br) {
        br = this.gr.reattach(br);
        DateTime now = DateTime.now();
        TYPE repoType = br.getType();
        String brName = br.getName();
        if (!TYPE.supportAzureBlobObjectLock(repoType)) {
            throw new FeatureNotSupportedException();
        }

        DateTime serverTime = this.getCacheServerTime(repoType);
        if (serverTime != null) {
            return serverTime;
        }

        String storageAccount = null;
        try {
            final BackupRepository finalBr = br;
            storageAccount = this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                public <T> T execute() {
                    BackupRepository localBr = gr.reattach(finalBr);
                    AzureBlobContainer localContainer = localBr.getContainer();
                    return (T) localContainer.getDiscoveryItem().getStorageAccount();
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        if (storageAccount == null) {
            alerter.l7info("services.backup.bo.lock.server.time.local", brName, now);
            return now;
        }

        try {
            // Throwable is caught, so even an Error from the Azure call ends in the local-time
            // fallback instead of propagating.
            serverTime = AzureBlobUtils.getBlobTime(storageAccount);
        } catch (Throwable t) {
            alerter.error(t);
        }
        now = DateTime.now();

        if (serverTime == null) {
            alerter.l7warn("services.backup.bo.lock.server.time.failed", brName, now);
            return now;
        }

        this.addCacheServerTime(repoType, serverTime, now);
        alerter.l7warn("services.backup.bo.lock.server.time.success", brName, serverTime);
        return serverTime;
    }

    /**
     * To get this service provider cached server datetime.
     * <p>
     * Server datetime is from {@code AwsUtils.getServerTime()} or {@code AzureBlobUtils.getBlobTime()}
     *
     * @param repoType repository type
     * @return null if nothing is cached or the cache expired, otherwise the cached server datetime
     *         advanced by the time elapsed since caching.
     */
    private DateTime getCacheServerTime(TYPE repoType) {
        // Example: a pair (server time S, local time L) read 90000 ms after L returns S plus 90000
        // ms; at exactly 300000 ms it is still returned because the test is <=, and at 300001 ms
        // the entry is removed and null is returned.
        synchronized (SERVER_TIME_CACHED_LIST) {
            if (SERVER_TIME_CACHED_LIST.containsKey(repoType)) {
                Pair<DateTime, DateTime> cachedInfo = SERVER_TIME_CACHED_LIST.get(repoType);
                DateTime cachedServerTime = cachedInfo.getOne();
                DateTime cachedTime = cachedInfo.getTwo();
                long cachedDuration = DateTime.now()
                                              .getMillis() - cachedTime.getMillis();
                if (cachedDuration <= SERVER_TIME_CACHED_EXPIRED) {
                    return cachedServerTime.plus(cachedDuration);
                }
                // Removing the expired entry makes the caller fetch and cache a new server time.
                SERVER_TIME_CACHED_LIST.remove(repoType);
            }
        }
        return null;
    }

    private void addCacheServerTime(TYPE repoType, DateTime serverTime, DateTime cacheTime) {
        synchronized (SERVER_TIME_CACHED_LIST) {
            // put replaces any earlier entry for the same type, so the newest reading wins.
            SERVER_TIME_CACHED_LIST.put(repoType, new ImmutablePair<>(serverTime, cacheTime));
        }
    }
}
