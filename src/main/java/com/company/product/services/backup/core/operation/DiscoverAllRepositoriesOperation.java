package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation for discovering all backup repositories.
 */
@Component("DiscoverAllRepositoriesOperation")
public class DiscoverAllRepositoriesOperation extends AbstractRepositoryOperation {

  @Autowired
  private DiscoverRepositoryOperation discoverRepositoryOperation;

  public void run(DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
    doDiscoverAll(request.getDiscoveryType(), request.getDiscoveryFallbackType(),
        request.getPreferredErrorTarget(), request.isSilent(), request.isSkipOnLockFail(), request.isSkipOnTransporterBusyWithJob(),
        request.getInitiator(), request.isClearOutOfSpaceOnSuccess());
  }

  /**
   * Method that performs discover all operation
   * If skipOnLockFail is given, repositories which fail to acquire a lock are skipped.
   * @param discoveryType discovery type
   * @param discoveryFallbackType discovery type in case #1 fails
   * @param preferredErrorTarget where errors are reported
   * @param silent sends/suppresses events related to discovery progress
   * @param skipOnLockFail skip the repository if unable to acquire a lock
   * @param skipOnTransporterBusyWithJob Whether discovery for a repository should be skipped, if the transporter is
   *                                     performing a job run operation.
   * @param initiator request initiator
   * @param clearOutOfSpaceOnSuccess whether to clear the out-of-space state on successful discovery
   * @throws BackupServiceException on unexpected failure
   */
  private void doDiscoverAll(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType,
      DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType,
      AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean silent,
      boolean skipOnLockFail, boolean skipOnTransporterBusyWithJob,
      AbstractRequest.INITIATOR initiator, boolean clearOutOfSpaceOnSuccess) throws BackupServiceException {
    try {
      alerter.l7info("services.backup.repo.discovery.all.start", initiator, silent, skipOnLockFail);
      // all repositories are needed to skip those on transporters busy with a job run.
      Collection<BackupRepository> repositories = (Collection<BackupRepository>) gr.getAllSortedByName(BackupRepository.class);
      for (BackupRepository br : repositories) {
        br = gr.reattach(br);
        // skip FI members that are not FI job repositories, and repositories not ready for use
        if ((br.isFederatedRepositoryMember() && !br.isFiJobRepository())
            || br.isNotReadyForUse()) {
          continue;
        }
        // Repositories with pending changes are left alone, because discovery could interfere with
        // them.
        if (br.getStateInfo().getChangeStatus().hasChanges()) {
          continue;
        }

        // don't attempt to discover a BR if the BR is detached.
        if (!br.getStateInfo().getAttached()) {
          continue;
        }

        DiscoverBackupRepositoryRequest brRequest = new DiscoverBackupRepositoryRequest()
            .setBr(br)
            .setDiscoveryType(discoveryType)
            .setDiscoveryFallbackType(discoveryFallbackType)
            .setClearOutOfSpaceOnSuccess(clearOutOfSpaceOnSuccess);
        brRequest.setAsync(false).setPreferredErrorTarget(preferredErrorTarget)
            .setSilent(silent).setSkipOnLockFail(skipOnLockFail)
            .setInitiator(initiator);
        // Per-repository failures are logged and the loop continues, so one failing repository
        // does not stop discovery of the rest.
        try {
          // The transporter busy check only runs when the request asks to skip. Otherwise
          // discovery always starts.
          if (!skipOnTransporterBusyWithJob || canStartDiscovery(br, repositories)) {
            discoverRepositoryOperation.run(brRequest);
          } else {
            alerter.l7info("services.backup.repo.discovery.all.skip.repo", br.getName());
          }
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * Method determines whether discovery operation can start for a given repository or not.
   * Note: If repository is federated then its members are traversed and their transporters are considered.
   *       Discovery is not started if a job run is in progress on any repository using one of those transporters.
   * @param fiJobRepository Repository for which can determine whether to run discovery or not
   * @param allRepositories list of all repositories
   * @return {@code true} if discovery can start or {@code false} if discovery should be skipped for this BR.
   */
  boolean canStartDiscovery(BackupRepository fiJobRepository, Collection<BackupRepository> allRepositories) {
    // Starts as true, so a repository with no lock and no known transporter is always discovered.
    boolean result = true;

    // Skip discovery when the repository itself, or any repository on one of its transporters,
    // is locked by a job run.
    if (isLockedByJobRun(fiJobRepository)) {
      result = false;
    } else {
      List<TransporterHost> assignedTransporters = new ArrayList<>();
      // collect the transporters of all members of a federated repository
      if (fiJobRepository.isFederatedRepository()) {
        // A failure listing members only logs. Discovery then decides on whatever transporters
        // were collected, possibly none.
        try {
          List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(fiJobRepository);
          for (BackupRepository member : repositoryMembers) {
            if (member.getTransporterHost() != null)
              assignedTransporters.add(member.getTransporterHost());
          }
        } catch (Throwable t) {
          // errors here must not influence whether discovery will start or not.
          alerter.error(t);
        }
      } else {
        // a non-federated repository has a single transporter.
        if (fiJobRepository.getTransporterHost() != null)
          assignedTransporters.add(fiJobRepository.getTransporterHost());
      }

      for (TransporterHost assignedTransporter : assignedTransporters) {
        // check whether any repository on this transporter is busy running a job
        for (BackupRepository backupRepository : allRepositories) {
          if (backupRepository.getTransporterHost() == null)
            continue;
          // Hosts are matched by id rather than by reference, because the list entries were loaded
          // separately from the repository being checked.
          boolean identicalTransporterHosts = assignedTransporter.getId().equals(backupRepository.getTransporterHost().getId());
          if (identicalTransporterHosts && isLockedByJobRun(backupRepository)) {
            result = false;
            // Only ends the scan of this transporter. Later transporters are still checked, but
            // result cannot turn true again.
            break;
          }
        }
      }
    }
    return result;
  }

  // determines whether repository is locked by job run operation or not.
  private boolean isLockedByJobRun(BackupRepository backupRepository) {
    // A repository counts as busy only when its lock is held by a job run. Locks taken for any
    // other reason do not block discovery.
    final LockedStatus lockedStatus = lockService.getLockedStatus(backupRepository);
    return LockUtils.isLockedByJobRun(lockedStatus);
  }
}
