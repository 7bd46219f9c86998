package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores the candidate members of a federated repository by one criterion; the selector keeps the
 * members with the highest score. A criterion that cannot be scored gives no scores, so it leaves
 * the candidates as they are.
 */
@Service
public class FederatedRepositoryPriorityCalculatorService {

    public enum POINT_PRIORITY_TYPE {
        /**
         * Members that already hold savepoints of the backup score one point per savepoint.
         */
        BACKUP_CHAIN,
        /**
         * Members whose transporter runs fewer tasks score higher.
         */
        CONCURRENT_TASK,
        /**
         * Members with more free space score higher.
         */
        SPACE,
        /**
         * A stable tie-break: the member with the lowest id scores highest.
         */
        DEFAULT
    }

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService spaceUsageStatisticService;

    /**
     * The score of each candidate member, keyed by member id.
     */
    public Map<Long, Long> calculatePriority(POINT_PRIORITY_TYPE type, PriorityCalculatorRequest request) {
        Map<Long, Long> points = new HashMap<>();
        try {
            switch (type) {
                case BACKUP_CHAIN:
                    if (request.getTargetBackupObject() != null) {
                        for (Savepoint savepoint : backupObjectService.getSavepoints(request.getTargetBackupObject())) {
                            Long repositoryId = savepoint.getActualRepositoryId();
                            if (request.getCandidates().containsKey(repositoryId)) {
                                points.merge(repositoryId, 1L, Long::sum);
                            }
                        }
                    }
                    break;
                case CONCURRENT_TASK:
                    List<BackupRepository> members = new ArrayList<>(request.getCandidates().values());
                    List<TransporterHost> transporters = new ArrayList<>(members.size());
                    for (BackupRepository member : members) {
                        transporters.add(member.getTransporterHost());
                    }
                    TransporterListLoadResponse loads = transporterService.getTransporterLoadStats(transporters);
                    for (int i = 0; i < members.size(); i++) {
                        TransporterDetailedLoad load = loads.getDetailedLoad().get(i);
                        long running = load == null ? 0 : load.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
                        points.put(members.get(i).getId(), -running);
                    }
                    break;
                case SPACE:
                    for (BackupRepository member : request.getCandidates().values()) {
                        Long freeSpace = spaceUsageStatisticService.getFreeSpace(member);
                        points.put(member.getId(), freeSpace == null ? 0L : freeSpace);
                    }
                    break;
                case DEFAULT:
                    for (Long memberId : request.getCandidates().keySet()) {
                        points.put(memberId, -memberId);
                    }
                    break;
            }
        } catch (Exception e) {
            alerter.error(e);
            points.clear();
        }
        return points;
    }
}
