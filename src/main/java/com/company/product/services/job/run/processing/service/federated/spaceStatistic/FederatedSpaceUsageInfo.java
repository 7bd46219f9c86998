/*
 * Tallies the reserved space for one repository, keyed by source key, and keeps space as the
 * running sum of the map values. addSpace ignores a key already present, so a source counts only
 * once. removeSpace subtracts exactly the amount stored for that key. Instances need
 * initSpaceUsageInfo, because space and the map stay null otherwise and the arithmetic below
 * depends on both.
 */
package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FederatedSpaceUsageInfo {

    private Long repositoryId;

    private String repositoryName;

    private Long space;

    private Map<String, Long> spaceStatistics;

    public static FederatedSpaceUsageInfo initSpaceUsageInfo(BackupRepository backupRepository) {
        return initSpaceUsageInfo(backupRepository.getId(), backupRepository.getName());
    }

    public static FederatedSpaceUsageInfo initSpaceUsageInfo(Long repositoryId, String repositoryName) {

        FederatedSpaceUsageInfo spaceUsageInfo = new FederatedSpaceUsageInfo();

        spaceUsageInfo.setSpace(0L);
        spaceUsageInfo.setSpaceStatistics(new HashMap<>());
        spaceUsageInfo.setRepositoryId(repositoryId);
        spaceUsageInfo.setRepositoryName(repositoryName);

        return spaceUsageInfo;
    }

    /**
     * A repeated key is ignored even if its amount differs: add("a", 100) then add("a", 200)
     * leaves space at 100.
     */
    public synchronized void addSpace(String key, Long space) {
        if (spaceStatistics.containsKey(key)) {
            return;
        }

        spaceStatistics.put(key, space);

        this.space = this.space + space;
    }

    /**
     * An unknown key is a no-op. Otherwise the stored amount is subtracted before the key is
     * removed, so the sum stays equal to the map's values.
     */
    public synchronized void removeSpace(String key) {
        Long space = spaceStatistics.get(key);

        if (space == null) {
            return;
        }

        this.space = this.space - space;

        spaceStatistics.remove(key);
    }

    public boolean isEmpty() {
        return spaceStatistics.size() == 0;
    }

    @Override
    public synchronized String toString() {
        return "FederatedSpaceUsageInfo {" +
                "backupRepository='" + repositoryName + "(" + repositoryId + ")'" +
                ", space=" + space +
                ", spaceStatistics=" + spaceStatistics.toString() +
                '}';
    }
}
