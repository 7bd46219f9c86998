/*
 * Keeps a process-wide ledger, per tenant and per member repository, of the space that running
 * jobs are expected to write, and subtracts it from reported free space so concurrent selections
 * do not count the same free bytes twice. A reservation is keyed by tenant, repository and a
 * source key built from runner, item and repository. reserve records it in the two static maps,
 * and release or close removes it. Both steps run under the FederatedReservationLock cleanup lock
 * first and the global LOCK second. calculateRequireSpace separately estimates how much space a
 * job needs, choosing among savepoint size, the target's backup chain, a machine estimate or a
 * hypervisor integration, and it returns 0 when none applies or estimation fails.
 */
package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import static com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration.estimateVirtualMachineFullBackupSpace;
import static com.company.product.services.job.run.processing.service.federated.FederatedReservationLock.acquireForCleanup;
import static com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedSpaceUsageInfo.initSpaceUsageInfo;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.federated.FederatedReservationLock.Key;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FederatedRepositorySpaceUsageStatisticService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Records compare by their components, so equal tenant and id values find the same map entry.
     */
    private record RepositoryKey(String tenantId, Long repositoryId) {
    }

    private record ReservationKey(RepositoryKey repository, String sourceKey) {
    }

    /**
     * Used when the tenant identifier is null or empty, so keys never carry a missing tenant.
     */
    private static final String NO_TENANT = "NO_TENANT";
    /**
     * Guards both maps together, so a reservation and its contribution to the statistics are added
     * or removed as one step.
     */
    private static final Object LOCK = new Object();
    /**
     * Static, so every instance of the service shares one ledger.
     */
    private static final Map<RepositoryKey, FederatedSpaceUsageInfo> spaceStatistics = new HashMap<>();
    private static final Map<ReservationKey, SpaceReservation> reservations = new HashMap<>();

    /**
     * The federated repository id plus the current tenant identify the cleanup lock that every
     * reserve and release on that federation goes through.
     */
    public static Key selectionKey(Long federatedRepositoryId) {
        return new Key(getTenantKey(), federatedRepositoryId);
    }

    /**
     * One reserved amount for one source key. released is volatile so that release can take a fast
     * path outside any lock, and it is checked again under LOCK.
     */
    public static final class SpaceReservation implements AutoCloseable {
        private final FederatedRepositorySpaceUsageStatisticService owner;
        private final Key selectionKey;
        private final ReservationKey key;
        private final String repositoryName;
        private final String runnerName;
        private final String itemName;
        private final long estimateSpace;
        private volatile boolean released;

        private SpaceReservation(FederatedRepositorySpaceUsageStatisticService owner, Key selectionKey,
                ReservationKey key, String repositoryName, String runnerName, String itemName, long estimateSpace) {
            this.owner = owner;
            this.selectionKey = selectionKey;
            this.key = key;
            this.repositoryName = repositoryName;
            this.runnerName = runnerName;
            this.itemName = itemName;
            this.estimateSpace = estimateSpace;
        }

        public boolean isReleased() {
            return released;
        }

        public SpaceReservation renew() {
            return renew(estimateSpace);
        }

        /**
         * If the estimate changed, this instance is released first so that reserve stores the new
         * amount. If the estimate is unchanged and this instance is still registered, reserve
         * returns this same instance and the new object is dropped. Example: reserved 100 and
         * renew(150) gives -100 then +150. renew(100) returns this instance. If this instance was
         * already released, a fresh one is registered.
         */
        public SpaceReservation renew(long currentEstimateSpace) {
            try (var ignored = acquireForCleanup(selectionKey)) {
                if (estimateSpace != currentEstimateSpace) {
                    close();
                }
                return owner.reserve(
                        new SpaceReservation(owner, selectionKey, key, repositoryName, runnerName, itemName, currentEstimateSpace)
                );
            }
        }

        /**
         * Releases only this instance and logs. Calling it again, or on an instance already
         * replaced under the same key, changes nothing in the maps.
         */
        @Override
        public void close() {
            // Release exactly this reservation instance.
            owner.release(this, true);
        }
    }

    /**
     * The lock key uses the federated id, but the ledger key uses the member repository id, so
     * space is tracked per member. A null estimate fails immediately.
     */
    public SpaceReservation reserveSpaceForJobRun(Long federatedRepositoryId, String sourceRunnerName, Identifiable sourceRunner,
                                                  Identifiable sourceItem, BackupRepository backupRepository, Long estimateSpace) {
        Objects.requireNonNull(estimateSpace, "estimateSpace");
        Key selectionKey = selectionKey(federatedRepositoryId);
        ReservationKey key = new ReservationKey(new RepositoryKey(selectionKey.tenantId(), backupRepository.getId()),
                generateSpaceKey(sourceRunner, sourceItem, backupRepository));
        String repositoryName = backupRepository.getName();
        String itemName = sourceItem.getName();
        return reserve(new SpaceReservation(this, selectionKey, key, repositoryName, sourceRunnerName, itemName, estimateSpace));
    }

    /**
     * If the key is already reserved, the existing reservation is returned and the argument is not
     * registered, even when its estimate differs. The statistics entry is created lazily with
     * space 0.
     */
    private SpaceReservation reserve(SpaceReservation reservation) {
        try (var ignored = acquireForCleanup(reservation.selectionKey)) {
            synchronized (LOCK) {
                SpaceReservation existing = reservations.get(reservation.key);
                if (existing != null) {
                    return existing;
                }
                FederatedSpaceUsageInfo info = spaceStatistics.computeIfAbsent(reservation.key.repository(),
                        r -> initSpaceUsageInfo(reservation.key.repository().repositoryId(), reservation.repositoryName));
                info.addSpace(reservation.key.sourceKey(), reservation.estimateSpace);
                reservations.put(reservation.key, reservation);
            }
            // Logging runs after LOCK is released. If it throws, the reservation is rolled back
            // without a log line and the error is rethrown, so the ledger does not keep an entry
            // the caller never received.
            try {
                alerter.l7info("services.jobrunner.jo.action.repository.space.statistic.add",
                        new Object[]{reservation.repositoryName, reservation.runnerName, reservation.itemName, reservation.estimateSpace});
                printSpaceStatistic(reservation.selectionKey.tenantId());
                return reservation;
            } catch (RuntimeException | Error t) {
                release(reservation, false);
                throw t;
            }
        }
    }

    /**
     * Quick check outside the locks, then a re-check under LOCK to settle concurrent releases.
     */
    private void release(SpaceReservation reservation, boolean log) {
        if (reservation.released) {
            return;
        }
        try (var ignored = acquireForCleanup(reservation.selectionKey)) {
            synchronized (LOCK) {
                if (reservation.released) {
                    return;
                }
                // The two-argument remove succeeds only when the map still holds this exact
                // instance, so a stale instance cannot remove a newer reservation stored under the
                // same key. It is still marked released either way.
                if (reservations.remove(reservation.key, reservation)) {
                    FederatedSpaceUsageInfo info = spaceStatistics.get(reservation.key.repository());
                    info.removeSpace(reservation.key.sourceKey());
                    // Dropping empty entries keeps the printed snapshot limited to repositories
                    // that have live reservations.
                    if (info.isEmpty()) {
                        spaceStatistics.remove(reservation.key.repository());
                    }
                }
                reservation.released = true;
            }
        }
        if (log) {
            alerter.l7info("services.jobrunner.jo.action.repository.space.statistic.remove",
                    new Object[]{reservation.repositoryName, reservation.runnerName, reservation.itemName});
            printSpaceStatistic(reservation.selectionKey.tenantId());
        }
    }

    /**
     * A repository without a federated id uses its own id as the lock key, and a null estimate
     * becomes 0. The reservation is not returned; it stays in the ledger until
     * removeSpaceForJobRun rebuilds its key.
     */
    public void addSpaceForJobRun(String sourceRunnerName, Identifiable sourceRunner, Identifiable sourceItem,
                                  BackupRepository backupRepository, Long estimateSpace) {
        reserveSpaceForJobRun(
                backupRepository.getFederatedRepositoryId() != null ? backupRepository.getFederatedRepositoryId() : backupRepository.getId(),
                sourceRunnerName,
                sourceRunner,
                sourceItem,
                backupRepository,
                estimateSpace != null ? estimateSpace : 0L
        );
    }

    /**
     * Rebuilds the key from the current tenant context, so it must run under the same tenant that
     * added the space. The lookup happens under LOCK, but close runs outside it, so LOCK is never
     * held while taking the cleanup lock, matching the order in reserve and release.
     */
    public void removeSpaceForJobRun(String sourceRunnerName, Identifiable sourceRunner, Identifiable sourceItem,
                                     BackupRepository backupRepository) {
        ReservationKey key = new ReservationKey(
                new RepositoryKey(getTenantKey(), backupRepository.getId()),
                generateSpaceKey(sourceRunner, sourceItem, backupRepository)
        );
        SpaceReservation reservation;
        synchronized (LOCK) {
            reservation = reservations.get(key);
        }
        if (reservation != null) {
            reservation.close();
        }
    }

    /**
     * Any failure, including Errors, is logged and turned into 0, and so is a null estimate. The
     * caller always gets a number.
     */
    public Long calculateRequireSpace(Identifiable sourceItem, BackupObject targetBackupObject, boolean isFullBackup)
            throws Exception {

        try {
            Long requiredSpace = estimateRequireSpace(sourceItem, targetBackupObject, isFullBackup);
            return requiredSpace != null ? requiredSpace : 0L;
        } catch (Throwable t) {
            alerter.l7warn("services.jobrunner.jo.action.repository.space.estimate.failed",
                    new Object[]{String.valueOf(sourceItem),
                    Utils.getDescription(t)});
            return 0L;
        }
    }

    /**
     * Order matters. A Savepoint uses its own consumed size. A VirtualMachine uses the target
     * chain if one exists, else a machine estimate. Any other type first needs a supporting
     * integration: without one the result is 0, even when a chain exists.
     */
    private Long estimateRequireSpace(Identifiable sourceItem, BackupObject targetBackupObject, boolean isFullBackup)
            throws Exception {

        BackupObject chain = hasUsableChain(targetBackupObject) ? targetBackupObject : null;

        if (sourceItem instanceof Savepoint s) {
            return calculateSpaceBySavepoint(s);
        }

        if (sourceItem instanceof VirtualMachine vm) {
            return chain != null ? calculateSpaceByTargetBackup(chain, isFullBackup) : calculateSpaceByMachine(vm);
        }

        HypervisorDiscoveryIntegration integration = getSpaceEstimateIntegration(sourceItem);

        if (integration == null) {
            alerter.l7warn("services.jobrunner.jo.action.repository.space.estimate.unsupported",
                    new Object[]{String.valueOf(sourceItem),
                    sourceItem != null ? sourceItem.getClass().getSimpleName() : null});

            return 0L;
        }

        return chain != null ? calculateSpaceByTargetBackup(chain, isFullBackup)
                : calculateSpaceByIntegration(integration, sourceItem);
    }

    /**
     * Returns null when the type is unknown, no integration is registered for that hypervisor
     * type, or the integration does not support full-backup estimates.
     */
    private HypervisorDiscoveryIntegration getSpaceEstimateIntegration(Identifiable sourceItem) {

        CommonConstants.HvType hvType = sourceItem != null
                ? InventoryTypeService.getTypeInfoFromInstance(sourceItem).getHvType()
                : null;

        IntegrationHolder<HypervisorDiscoveryIntegration> integrations =
                integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);

        if (hvType != null && integrations.exists(hvType)) {
            HypervisorDiscoveryIntegration integration = integrations.get(hvType);
            return integration.isFullBackupSpaceEstimateSupported(sourceItem) ? integration : null;
        }

        return null;
    }

    /**
     * Catches its own failures so that a bad integration gives 0 rather than ending the estimate.
     */
    private Long calculateSpaceByIntegration(HypervisorDiscoveryIntegration integration, Identifiable sourceItem) {
        try {
            Long space = integration.getFullBackupSpaceEstimate(sourceItem);
            return space != null ? space : 0L;
        } catch (Throwable t) {
            alerter.l7warn("services.jobrunner.jo.action.repository.space.estimate.failed",
                    new Object[]{String.valueOf(sourceItem),
                    Utils.getDescription(t)});
            return 0L;
        }
    }

    /**
     * A chain counts as usable only when the target backup object has a last savepoint.
     */
    private static boolean hasUsableChain(BackupObject backupObject) {
        return backupObject != null && backupObject.getLastSavepoint() != null;
    }

    /**
     * Missing stats count as 0 free. The result can be negative: 50 GB free with 80 GB reserved
     * returns -30 GB.
     */
    public Long getFreeSpace(BackupRepository br) {

        long currentFreeSpaceByte;

        if (br.getStats() == null || br.getStats().getFreeSpace() == null) {
            currentFreeSpaceByte = 0L;
        } else {
            currentFreeSpaceByte = br.getStats().getFreeSpace();
        }

        long spaceStatistic = getSpaceStatistic(br);

        printSpaceStatistic();

        return currentFreeSpaceByte - spaceStatistic;
    }

    /**
     * Looks up by the current tenant and the member repository id, the same key reserve uses.
     */
    public Long getSpaceStatistic(BackupRepository backupRepository) {
        synchronized (LOCK) {
            FederatedSpaceUsageInfo spaceUsageInfo = spaceStatistics.get(
                    new RepositoryKey(getTenantKey(), backupRepository.getId()));
            if (spaceUsageInfo != null) {
                return spaceUsageInfo.getSpace();
            }
        }
        return 0L;
    }

    private static String getTenantKey() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        return tid != null && !tid.isEmpty() ? tid : NO_TENANT;
    }

    /**
     * Walks back through the current chain for the newest savepoint of the wanted type and adds
     * 10%: a full of 1000 gives 1100. With no match, it uses 10% of the last savepoint: 1000 gives
     * 100. The cast to long truncates.
     */
    private Long calculateSpaceByTargetBackup(BackupObject backupObject, boolean fullBackup) {

        List<Savepoint> savepoints = backupObject.getSavepoints() != null
                ? backupObject.getSavepoints()
                : List.of();

        Savepoint lastSavepointByType = getLastSavePointInTheLastChain(savepoints,
                fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);

        if (lastSavepointByType != null) {
            return (long) (consumedOf(lastSavepointByType) * 1.1);
        }

        Savepoint lastSavepoint = backupObject.getLastSavepoint();

        return lastSavepoint != null
                ? (long) (consumedOf(lastSavepoint) * 0.1)
                : 0L;
    }

    /**
     * A null or non-positive consumed size counts as 0.
     */
    private static long consumedOf(Savepoint savepoint) {
        Long consumed = savepoint.getConsumed();
        return consumed != null && consumed > 0 ? consumed : 0L;
    }

    private void printSpaceStatistic() {
        printSpaceStatistic(getTenantKey());
    }

    /**
     * Copies the entries under LOCK and formats them outside it. Each entry's toString
     * synchronizes on that entry.
     */
    private void printSpaceStatistic(String tenantId) {
        List<FederatedSpaceUsageInfo> entries;
        synchronized (LOCK) {
            entries = spaceStatistics.entrySet().stream()
                    .filter(entry -> Objects.equals(entry.getKey().tenantId(), tenantId))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }

        String snapshot = entries.stream()
                .map(FederatedSpaceUsageInfo::toString)
                .collect(Collectors.joining(", ", "{", "}"));

        alerter.l7info("services.jobrunner.jo.action.repository.space.statistic.info", new Object[]{snapshot});
    }

    /**
     * May return null; calculateRequireSpace turns that into 0.
     */
    private Long calculateSpaceBySavepoint(Savepoint savepoint) {
        return savepoint.getConsumed();
    }

    /**
     * The estimate runs inside the closure passed to readAndReturn, on the result of reattach(vm).
     * The long is boxed and cast to the caller's type T.
     */
    private Long calculateSpaceByMachine(VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                long size = estimateVirtualMachineFullBackupSpace(gr.reattach(vm));
                return (T) (Long) size;
            }
        });
    }

    /**
     * Walks from the end of the list and stops at the first FULL, which begins the last chain.
     * [F1, I1, I2, F2, I3] gives I3 for INCREMENTAL and F2 for FULL. [F1, I1, F2] gives null for
     * INCREMENTAL. A FULL match returns before the break.
     */
    private Savepoint getLastSavePointInTheLastChain(List<Savepoint> savepointList, Savepoint.TYPE savepointType) {
        int size = savepointList.size();

        for (int i = size - 1; i >= 0; i--) {
            Savepoint savepoint = savepointList.get(i);
            if (savepoint.getType() == savepointType) {
                return savepoint;
            }
            if (Savepoint.TYPE.FULL.equals(savepoint.getType())) {
                break;
            }
        }

        return null;
    }

    /**
     * Tenant, runner, item and repository together form the key. Repeating the same combination
     * maps to the same reservation, so duplicates collapse into one.
     */
    private String generateSpaceKey(Identifiable sourceRunner, Identifiable sourceItem, BackupRepository backupRepository) {
        return String.format("%s_%s_%s_%s",
                getTenantKey(),
                InventoryTypeService.toVid(sourceRunner),
                InventoryTypeService.toVid(sourceItem),
                InventoryTypeService.toVid(backupRepository)
        );
    }
}
