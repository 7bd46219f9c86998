/*
 * Accumulates state while job summaries are built: the client time zone, a fixed "now", and sets
 * of storages and source, target and proxy transporters already counted. The sets deduplicate
 * repeated items, and the repository-to-transporter cache avoids resolving the same repository's
 * host twice.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
public class SummaryContext {

    /**
     * Stored in place of a null transporter id, so every null id counts as the single entry 0.
     */
    public final static long AUTO_TRANSPORTER_ID = 0;

    //@formatter:off
    private final boolean groupMode;
    private final DateTimeZone clientZone;
    private final Set<String> usedStorages;
    private final Set<Long> usedSourceTransporters;
    private final Set<Long> usedTargetTransporters;
    private final Set<Long> usedProxyTransporters;
    private final DateTime now;
    /**
     * Filled lazily by accountTransporterFromBackupRepository and keyed by repository id.
     */
    private Map<Long, Long> backupRepositoryIdToTransporterId;

    @Setter
    private Set<Long> ransomwareScanningJobIds;

    @Setter
    private Map<String, Integer> sameJobTypeCounts;

    @Setter
    private Map<String, Boolean> ransomwareScanAfterBackupEnabled;
    //@formatter:on

    //@formatter:off
    public SummaryContext(boolean groupMode, DateTimeZone clientZone, DateTime now) {
    //@formatter:on
        this.groupMode = groupMode;
        this.clientZone = clientZone;
        this.now = now;
        this.usedSourceTransporters = new HashSet<>(2);
        this.usedTargetTransporters = new HashSet<>(2);
        this.usedProxyTransporters = new HashSet<>(0);
        this.usedStorages = new HashSet<>(2);
        this.backupRepositoryIdToTransporterId = new HashMap<>();

    }


    public void accountStorage(@N String vid) {
        if (vid == null)
            return;
        getUsedStorages().add(vid);
    }

    /**
     * A null id is recorded as AUTO_TRANSPORTER_ID, e.g. accountTransporter(null, true) adds 0 to
     * the source set.
     */
    public void accountTransporter(@N Long id, boolean isSource) {
        //@formatter:off
        Set<Long> targetSet = isSource ?
                 getUsedSourceTransporters() : getUsedTargetTransporters();
        //@formatter:on
        targetSet.add(id == null ? AUTO_TRANSPORTER_ID : id);
    }

    /**
     * When the cached id is null, the host id is resolved again and stored again; a null result
     * then reaches accountTransporter and is recorded as 0.
     */
    public void accountTransporterFromBackupRepository(BackupRepository backupRepository, boolean isSource) {
        Long id = backupRepositoryIdToTransporterId.get(backupRepository.getId());
        if (id == null) {
            id = CommonUtils.getId(backupRepository.getTransporterHost());
            backupRepositoryIdToTransporterId.put(backupRepository.getId(), id);
        }
        accountTransporter(id, isSource);
    }

    /**
     * Unlike accountTransporter, a null id is added as is, without substitution.
     */
    public void accountProxyTransporter(Long id) {
        usedProxyTransporters.add(id);
    }

}
