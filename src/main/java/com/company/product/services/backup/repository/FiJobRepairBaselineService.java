/*
 * Stores and clears a per-repository baseline row holding the corrupted savepoint count measured
 * before a space reclaim repair. It also keeps cached BackupRepositoryStats entities in the
 * caller's session in step with counter values written or read elsewhere. Loads and captures run
 * in their own transactions, and a capture inserts only when no row exists, then returns whatever
 * is stored. complete clears the statistics counter and deletes the baseline in a separate write
 * transaction, then patches the enclosing session's copy. prepareFiJobAggregateStatisticsWrite
 * runs inside the caller's transaction: it locks the repository row, then the statistics rows in
 * ascending id order, and copies each locked counter into the session's cached entity.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.FiJobRepairBaseline;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MultiTenancyStrategy;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.LongType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps one bookkeeping record for each repository, holding the corrupted savepoint
 * count measured before a space reclaim repair.
 *
 * <p>The public {@link Snapshot} is backed by that record. The nullable
 * {@code legacyOwnerCount} column is only filled by {@link #captureLegacy}.
 *
 * <p>Lifecycle:
 * <ul>
 *     <li>a capture writes {@code measuredCount} if and only if no row exists; and</li>
 *     <li>completion clears the running statistics counter and deletes
 *         this row.</li>
 * </ul>
 */
@Service
public class FiJobRepairBaselineService {
    /**
     * physicalCount comes from the row's corrupted savepoint count; legacyOwnerCount is null
     * unless the row was created by captureLegacy with a value.
     */
    public record Snapshot(long physicalCount, Long legacyOwnerCount) {}

    /**
     * Source of every current session used here, including the one bound to the caller's thread in
     * complete and acceptCommittedStatisticsReset.
     */
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private GenericResolver gr;

    /**
     * Loads a repair baseline without creating or changing one.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Snapshot load(Long repositoryId) {
        FiJobRepairBaseline row = this.sessionFactory.getCurrentSession()
                                                     .get(FiJobRepairBaseline.class, repositoryId);
        // An unknown repository id yields a null Snapshot rather than an exception.
        return row == null ? null : this.snapshot(row);
    }

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Long find(Long repositoryId) {
        Snapshot value = this.load(repositoryId);
        return value == null ? null : value.physicalCount();
    }

    /**
     * Returns the stored count, not necessarily the measured one: if a row already holds 7,
     * capture(id, 9) leaves it alone and returns 7.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
    public long capture(Long repositoryId, long measuredCount) {
        // A plain capture records no legacy owner count.
        return this.captureValues(repositoryId, measuredCount, null).physicalCount();
    }

    /**
     * The legacy owner count is stored only when this call creates the row; otherwise the existing
     * row's values, possibly with a null legacy count, are returned.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
    public Snapshot captureLegacy(Long repositoryId, long measuredCount, long legacyOwnerCount) {
        return this.captureValues(repositoryId, measuredCount, legacyOwnerCount);
    }

    private Snapshot captureValues(
            Long repositoryId,
            long measuredCount,
            Long legacyOwnerCount
    ) {
        // Create-if-absent only; an existing baseline is never overwritten.
        Session session = this.sessionFactory.getCurrentSession();
        FiJobRepairBaseline row = session.get(FiJobRepairBaseline.class, repositoryId);
        if (row == null) {
            row = new FiJobRepairBaseline(repositoryId, measuredCount, legacyOwnerCount);
            session.persist(row);
            // Flushing runs the INSERT now, so a failure such as a duplicate key from a concurrent
            // capture is thrown inside this call, and rollbackFor Throwable rolls back the new
            // transaction.
            session.flush();
        }
        return this.snapshot(row);
    }

    private Snapshot snapshot(FiJobRepairBaseline row) {
        return new Snapshot(row.getCorruptedSavepointCount(), row.getLegacyOwnerCount());
    }


    /**
     * Clears the running repair statistics counter and deletes this row in a new
     * transaction, then mirrors the cleared counter into the enclosing session's
     * already loaded statistics entity, if any.
     */
    public void complete(Long repositoryId) {
        org.hibernate.engine.spi.SessionFactoryImplementor physical =
                this.sessionFactory.unwrap(org.hibernate.engine.spi.SessionFactoryImplementor.class);
        // The enclosing session is captured before the new transaction starts; it is null when no
        // session is bound to this thread for the factory, and then no cached entity is patched.
        Session enclosing = TransactionSynchronizationManager.hasResource(physical)
                ? physical.getCurrentSession()
                : null;
        final Long repository = repositoryId;
        CompletedStatistics completed;
        try {
            // The closure's result is cast unchecked to CompletedStatistics, which
            // completeInCurrentTransaction produces.
            completed = gr.writeInNewAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) FiJobRepairBaselineService.this.completeInCurrentTransaction(repository);
                }
            });
        } catch (Exception e) {
            // Any failure, including a repository that no longer exists, is rethrown with the
            // repository id, and the enclosing session is left untouched.
            throw new IllegalStateException("Could not complete FI repair bookkeeping: " + repositoryId, e);
        }
        // A null guard means the enclosing session's cached counter is set to null, matching the
        // committed clear.
        this.synchronizeLegacyGuard(enclosing, completed, null);
    }

    private CompletedStatistics completeInCurrentTransaction(Long repositoryId) {
        Session session = this.sessionFactory.getCurrentSession();
        BackupRepository repository =
                session.get(BackupRepository.class, repositoryId);
        if (repository == null) {
            throw new IllegalStateException("Repository no longer exists: " + repositoryId);
        }
        BackupRepositoryStats statistics = repository.getStats();
        Long statisticsId = statistics == null ? null : statistics.getId();
        if (statistics != null) {
            // Refreshing under a pessimistic write lock re-reads the row, so the clear applies to
            // current database state and concurrent writers wait until this transaction ends.
            session.refresh(statistics, LockMode.PESSIMISTIC_WRITE);
            statistics.setCorruptedSavepointCountBeforeSpaceReclaimRepair(null);
        }
        // The delete uses the same current session, so the counter clear and the row deletion
        // commit or roll back together.
        this.discard(repositoryId);
        // Tenant and factory UUID are recorded so synchronizeLegacyGuard can tell whether another
        // session refers to the same row.
        return new CompletedStatistics(
                statisticsId,
                session.getTenantIdentifier(),
                session.unwrap(SessionImplementor.class).getFactory().getUuid()
        );
    }

    /**
     * Clears the counter on the statistics entity already loaded in the current
     * session after that counter was reset in a committed transaction.
     */
    public void acceptCommittedStatisticsReset(Long statisticsId) {
        org.hibernate.engine.spi.SessionFactoryImplementor physical =
                this.sessionFactory.unwrap(org.hibernate.engine.spi.SessionFactoryImplementor.class);
        if (statisticsId == null || !TransactionSynchronizationManager.hasResource(physical)) {
            return;
        }

        // With multi-tenancy off the tenant is null; otherwise it is the resolver's current
        // tenant, and it must equal the bound session's tenant or the sync is skipped.
        String tenantIdentifier = physical.getSessionFactoryOptions().getMultiTenancyStrategy() == MultiTenancyStrategy.NONE
                ? null
                : physical.getCurrentTenantIdentifierResolver().resolveCurrentTenantIdentifier();
        this.synchronizeLegacyGuard(
                physical.getCurrentSession(),
                new CompletedStatistics(
                        statisticsId,
                        tenantIdentifier,
                        physical.getUuid()
                ),
                null
        );
    }

    /**
     * MANDATORY makes Spring throw when no transaction is active; the row locks taken here last
     * until the caller's transaction ends.
     */
    @Transactional(propagation = Propagation.MANDATORY, rollbackFor = Throwable.class)
    public void prepareFiJobAggregateStatisticsWrite(
            Long repositoryId,
            Collection<Long> legacyStatisticsIds
    ) {
        Session session = this.sessionFactory.getCurrentSession();
        SessionFactoryImplementor factory = session.unwrap(SessionImplementor.class)
                .getFactory();
        AbstractEntityPersister repositories = (AbstractEntityPersister) factory.getMetamodel()
                .entityPersister(BackupRepository.class);
        AbstractEntityPersister statistics = (AbstractEntityPersister) factory.getMetamodel()
                .entityPersister(BackupRepositoryStats.class);
        // The dialect's FOR UPDATE clause is appended to both native queries to lock the selected
        // rows.
        String lock = factory.getJdbcServices()
                .getDialect()
                .getForUpdateString(new LockOptions(LockMode.PESSIMISTIC_WRITE));

        String repositoryKey = repositories.getIdentifierColumnNames()[0];
        // MANUAL flush mode keeps these queries from auto-flushing the session's pending changes
        // before the locks are taken.
        Long owner = (Long) session
                .createNativeQuery(
                        "SELECT " + repositoryKey + " AS owner_id FROM "
                                + repositories.getTableName()
                                + " WHERE "
                                + repositoryKey
                                + " = :id"
                                + lock
                )
                .addScalar("owner_id", LongType.INSTANCE)
                .setParameter("id", repositoryId)
                .setHibernateFlushMode(FlushMode.MANUAL)
                .uniqueResult();
        // A missing row means the repository was deleted, so aggregation stops before any
        // statistics row is locked.
        if (owner == null || !Objects.equals(repositoryId, owner)) {
            throw new IllegalStateException("FI statistics owner no longer exists: " + repositoryId);
        }

        // The TreeSet removes duplicates, so the row count check below stays valid, and sorts ids
        // ascending, so every caller locks statistics rows in the same order; a null id makes it
        // throw NullPointerException.
        ArrayList<Long> ids = new ArrayList<>(new TreeSet<>(legacyStatisticsIds));
        // Batches hold at most 500 ids: 1203 ids give ranges 0 to 500, 500 to 1000 and 1000 to
        // 1203.
        for (int start = 0; start < ids.size(); start += 500) {
            List<Long> batch = ids.subList(start, Math.min(start + 500, ids.size()));
            String key = statistics.getIdentifierColumnNames()[0];
            String counter = statistics.getPropertyColumnNames(
                    "corruptedSavepointCountBeforeSpaceReclaimRepair"
            )[0];
            @SuppressWarnings("unchecked") List<Object[]> guards = session
                    .createNativeQuery(
                            "SELECT " + key + " AS guard_id, " + counter
                                    + " AS legacy_guard FROM " + statistics.getTableName()
                                    + " WHERE " + key + " IN (:ids) ORDER BY " + key + lock
                    )
                    .addScalar("guard_id", LongType.INSTANCE)
                    .addScalar("legacy_guard", LongType.INSTANCE)
                    .setParameterList("ids", batch)
                    .setHibernateFlushMode(FlushMode.MANUAL)
                    .list();
            // Each distinct id should return exactly one row; fewer means a statistics row was
            // deleted.
            if (guards.size() != batch.size()) {
                throw new IllegalStateException("FI statistics disappeared during aggregation: " + repositoryId);
            }
            String tenant = session.getTenantIdentifier();
            // Each locked row's current counter is copied into the cached entity and its loaded
            // state, so a later flush starts from the database value.
            for (Object[] guard : guards) {
                this.synchronizeLegacyGuard(
                        session,
                        new CompletedStatistics((Long) guard[0], tenant, factory.getUuid()),
                        (Long) guard[1]
                );
            }
        }
    }

    /**
     * Overwrites the counter both on a cached BackupRepositoryStats entity and in its loaded-state
     * snapshot, so Hibernate's dirty check sees no change and writes no stale value back.
     */
    private void synchronizeLegacyGuard(Session enclosing, CompletedStatistics completed, Long guard) {
        if (enclosing == null || completed.id() == null) {
            return;
        }
        SessionImplementor owner = enclosing.unwrap(SessionImplementor.class);
        // A different tenant or factory means the cached entity with this id is not the same
        // database row.
        if (!Objects.equals(owner.getTenantIdentifier(), completed.tenantIdentifier())
                || !Objects.equals(owner.getFactory().getUuid(), completed.factoryUuid())) {
            return;
        }

        EntityPersister persister = owner.getFactory()
                .getMetamodel()
                .entityPersister(BackupRepositoryStats.class);
        Object cached = owner.getPersistenceContext()
                .getEntity(owner.generateEntityKey(completed.id(), persister));
        // An entity not loaded in this session needs no patch; a later load reads the database
        // value.
        if (cached == null) {
            return;
        }
        EntityEntry entry = owner.getPersistenceContext().getEntry(cached);
        if (entry != null) {
            Object[] loaded = entry.getLoadedState();
            // With guard null and both slots holding 5, both become null and flush issues no
            // update for this column.
            if (loaded != null) {
                int index = persister.getEntityMetamodel()
                        .getPropertyIndex("corruptedSavepointCountBeforeSpaceReclaimRepair");
                loaded[index] = guard;
            }
            ((BackupRepositoryStats) cached).setCorruptedSavepointCountBeforeSpaceReclaimRepair(guard);
        }
    }

    /**
     * Identifies a statistics row across sessions by id, tenant and factory UUID.
     */
    private record CompletedStatistics(Long id, String tenantIdentifier, String factoryUuid) {}

    @Transactional(rollbackFor = Throwable.class)
    public void discard(Long repositoryId) {
        // Bulk HQL delete removing zero or one baseline row; it does not call into the session's
        // loaded entities.
        this.sessionFactory.getCurrentSession().createQuery(
                "DELETE FROM FiJobRepairBaseline WHERE repositoryId = :id")
                            .setParameter("id", repositoryId)
                            .executeUpdate();
    }
}
