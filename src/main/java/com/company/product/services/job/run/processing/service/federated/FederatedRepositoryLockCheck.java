/*
 * Turns a writer lock on a federated repository into a job error. Both check overloads throw
 * LockedException carrying an EventError551 built from the job, the source item, the repository,
 * and a short description of the blocking activity. One overload asks the lock service for the
 * repository's current lock. The other uses lock state already reported in a repository-selection
 * response. The descriptor supplier is called only when an error is actually raised.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError551;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockResult;

import java.util.function.Supplier;

public final class FederatedRepositoryLockCheck {

    private FederatedRepositoryLockCheck() {
    }

    /**
     * Keeps the event so a caller can raise the alarm itself; the exception message is the event's
     * description.
     */
    public static final class LockedException extends JobRunnerException {
        private final EventError551 event;

        private LockedException(EventError551 event) {
            super(event.getDescription());
            this.event = event;
        }

        public EventError551 getEvent() {
            return event;
        }
    }

    /**
     * Only a writer lock blocks. When there is no lock, or a lock that is not a writer lock, the
     * method passes without touching the descriptor.
     */
    public static void check(
            LockService lockService,
            BackupRepository repository,
            Job job,
            Identifiable sourceItem,
            Supplier<JobTypeDescriptor> descriptor) throws LockedException {
        LockResult lock = lockService.getLockedResult(repository);
        if (lock != null && lock.isWriterLock()) {
            // The lock owner and reason are both passed in so the short activity text can name
            // what is holding the repository.
            String activity = LockUtils.getShortBlockingActivity(new BlockingLockInfo(lock.getOwner(), lock.getLockReason()));
            throw new LockedException(new EventError551(job, sourceItem, repository, activity, descriptor.get()));
        }
    }

    /**
     * Uses the lock flag from the selection response instead of querying the lock service. The
     * owner is unknown here, so only the reported lock reason goes into the activity text.
     */
    public static void check(
            SelectFederatedRepositoryResponse response,
            BackupRepository repository,
            Job job,
            Identifiable sourceItem,
            Supplier<JobTypeDescriptor> descriptor) throws LockedException {
        if (response.isFederatedRepositoryLocked()) {
            String activity = LockUtils.getShortBlockingActivity(new BlockingLockInfo(null, response.getFederatedRepositoryLockReason()));
            throw new LockedException(new EventError551(job, sourceItem, repository, activity, descriptor.get()));
        }
    }
}
