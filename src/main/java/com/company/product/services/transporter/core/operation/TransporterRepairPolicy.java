package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.deploy.core.TargetUntouchedException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.transporterHost.model.RepairInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Decision logic behind the transporter repair: which discovery results are repairable, when a
 * marked transporter is due for another repair attempt, and which throwables must never be swallowed
 * by the repair flow.
 */
class TransporterRepairPolicy {

    /**
     * Only a refused connection counts as repairable.
     */
    private static final Collection<TransporterDiscoveryService.DISCOVER_RESULT> REPAIRABLE_RESULTS =
            Collections.singletonList(TransporterDiscoveryService.DISCOVER_RESULT.CONNECTION_REFUSED);

    private final int maxAttempts;

    private final int cooldownSeconds;

    TransporterRepairPolicy(int maxAttempts, int cooldownSeconds) {
        this.maxAttempts = maxAttempts;
        this.cooldownSeconds = cooldownSeconds;
    }

    /**
     * True when the result is a repairable failure and the transporter is marked for repair by the
     * current host.
     */
    boolean isCandidate(TransporterDiscoveryService.DISCOVER_RESULT result, TransporterHost th) {
        return th.isRepairMarkedForCurrentHost() && REPAIRABLE_RESULTS.contains(result);
    }

    /**
     * True when a repair should be attempted for this transporter now: it is a candidate, it is not
     * blocked by its host, repairs are enabled, fewer than the maximum attempts were made and the
     * cooldown has passed.
     */
    boolean isEligible(TransporterDiscoveryService.DISCOVER_RESULT result,
                       TransporterHost th,
                       DateTime now,
                       boolean blockedByHost) {
        // maxAttempts of zero or less disables automatic repair entirely.
        if (!isCandidate(result, th) || blockedByHost || maxAttempts <= 0) {
            return false;
        }

        RepairInfo repairInfo = th.getRepairInfo();
        // E.g. with maxAttempts 3, attempts 0, 1 and 2 allow a repair, and 3 stops further tries.
        return repairInfo.getAttempts() < maxAttempts
                && repairInfo.isCooledDown(now, cooldownSeconds);
    }

    /**
     * True when the transporter already has the maximum number of repair attempts behind it, i.e. an
     * automatic repair must not be attempted.
     */
    boolean isBudgetSpent(TransporterHost th) {
        // With maxAttempts of zero or less the budget is never spent. A host without repair info
        // counts as not spent.
        return maxAttempts > 0
                && th.getRepairInfo() != null
                && th.getRepairInfo().getAttempts() >= maxAttempts;
    }

    int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * True when the current thread is interrupted, or when the throwable - or any cause in its chain - is
     * an {@link Error}, an {@link ExecutionStoppedException} or an {@link InterruptedException} (the
     * thread is re-interrupted as it is returned). Such throwables must propagate out of the repair flow.
     */
    static boolean mustNotBeSwallowed(Throwable t) {
        // Once the thread is interrupted, every throwable propagates, whatever its type.
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }

        for (Throwable current : causeChain(t)) {
            if (current instanceof InterruptedException) {
                // Sets the interrupt flag again so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                return true;
            }

            if (current instanceof Error || current instanceof ExecutionStoppedException) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the throwable - or any cause in its chain - is a {@link PackageStorageException} or a
     * {@link TargetUntouchedException}, i.e. the host was never reached.
     */
    static boolean neverReachedTheHost(Throwable t) {
        return causeChain(t).stream().anyMatch(current ->
                current instanceof PackageStorageException
                        || (Object) current instanceof TargetUntouchedException);
    }

    private static List<Throwable> causeChain(Throwable t) {
        List<Throwable> chain = new ArrayList<>();
        // Identity tracking stops at a cycle in the cause chain, e.g. A→B→A yields [A, B].
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = t; current != null && seen.add(current); current = current.getCause()) {
            chain.add(current);
        }

        return chain;
    }
}
