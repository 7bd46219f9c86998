package com.company.product.services.tape.cartridge.core.dao;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO class, for locking the rows affected by a tape cartridge erase.
 * The methods are upon the data in the database.
 *
 */
@Repository
public class TapeCartridgeEraseDao
{

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Locks the backup objects referenced by the savepoints of the tape backup
     * parts stored on the given cartridge.
     *
     * @param tapeCartridgeId - Id of the cartridge being erased.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void lockAffectedBackupObjects(Long tapeCartridgeId)
    {
        // Every public method needs an open transaction (MANDATORY), and its row locks last until
        // that transaction ends. Results are discarded; the queries run only for their locks.
        Session session = sessionFactory.getCurrentSession();
        // Ids are read without a lock. Manual flush mode keeps the query from flushing pending
        // session changes before it runs.
        List<Long> backupObjectIds = session.createQuery("select distinct part.savepoint.backupObjectSavepointId " +
                                               "from TapeBackup part " +
                                               "where part.tapeCartridge.id = :cartridgeId and " +
                                               "part.savepoint.backupObjectSavepointId is not null",
                                               Long.class).setParameter("cartridgeId", tapeCartridgeId)
                .setHibernateFlushMode(FlushMode.MANUAL)
                .list();
        // With no matching ids no lock query runs, so an empty in-list is never sent.
        if (!backupObjectIds.isEmpty()) {
            // Rows are locked in ascending id, like the other lock queries here, which lowers the
            // risk of deadlock between concurrent lockers.
            session.createQuery("from BackupObject bo where bo.id in (:ids) order by bo.id",
                                BackupObject.class).setParameterList("ids", backupObjectIds)
                    .setLockMode("bo", LockMode.PESSIMISTIC_WRITE)
                    .setHibernateFlushMode(FlushMode.MANUAL)
                    .list();
        }
    }

    /**
     * Locks the BackupObject with the given id.
     *
     * @param backupObjectId - Id of the BackupObject to lock.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void lockBackupObject(Long backupObjectId)
    {
        Session session = sessionFactory.getCurrentSession();
        // An id with no row locks nothing and raises no error.
        session.createQuery("from BackupObject bo where bo.id = :id", BackupObject.class)
                .setParameter("id", backupObjectId)
                .setLockMode("bo", LockMode.PESSIMISTIC_WRITE)
                .setHibernateFlushMode(FlushMode.MANUAL)
                .list();
    }

    /**
     * Locks the backup objects without a repository whose UUID matches the given one
     * (or is null when the given UUID is null).
     *
     * @param tapeBackupObjectUuid The UUID of the backup objects to lock, may be null.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void lockExistingTapeBackupObjects(String tapeBackupObjectUuid)
    {
        Session session = sessionFactory.getCurrentSession();
        // A null UUID needs "is null", since "= null" matches no row in SQL.
        Query<BackupObject> query =
                session.createQuery(
                    "from BackupObject bo where bo.repository is null and " +
                        (tapeBackupObjectUuid == null ? "bo.uuid is null" : "bo.uuid = :uuid") + " " +
                        "order by bo.id", BackupObject.class);
        // The uuid parameter exists only in the non-null form of the query, so it is bound only
        // then.
        if (tapeBackupObjectUuid != null) {
            query.setParameter("uuid", tapeBackupObjectUuid);
        }
        query.setLockMode("bo", LockMode.PESSIMISTIC_WRITE)
                .setHibernateFlushMode(FlushMode.MANUAL)
                .list();
    }

    /**
     * Locks all the target source object details that reference any of the given
     * selected BackupObject target VIDs.  Parent and child rows are locked in
     * batches following the object hierarchy, ordered by id.
     *
     * @param backupObjectVids List of BackupObject target VIDs.
     * @see #lockSourceGroups(Session, Collection, List, Collection) for the batching details.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void lockTargetSourceObjectsForBackups(Collection<String> backupObjectVids)
    {
        // An empty collection locks nothing and skips both queries.
        if (backupObjectVids.isEmpty()) return;

        // Get all the ids of the source objects for the backup objects.
        Session session = sessionFactory.getCurrentSession();
        // The TreeSet sorts the parent ids and drops duplicates.
        TreeSet<Long> parentIds = new TreeSet<>(
                session.createQuery(
                    "select targetSource.id from JobObject targetSource where targetSource.targetVid in (:vids)", Long.class)
                        .setParameterList("vids", backupObjectVids)
                        .setHibernateFlushMode(FlushMode.MANUAL)
                        .list());
        // Rows are (child id, parent id), ascending by child id; a null parent id makes the child
        // unowned.
        List<Object[]> rows = session.createQuery(
                    "select targetSource.id, targetSource.parentJobObject.id from ChildJobObject targetSource " +
                            "where targetSource.targetVid in (:vids) order by targetSource.id", Object[].class)
                        .setParameterList("vids", backupObjectVids)
                        .setHibernateFlushMode(FlushMode.MANUAL)
                        .list();
        // Passing the VIDs makes every lock query filter on them again.
        lockSourceGroups(session, parentIds, rows, backupObjectVids);
    }

    /**
     * Locks all the target source object details using rows associated with the given jobId
     * via the job reference itself, or the parent object's job reference.  Parent and child
     * rows are locked in batches following the object hierarchy, ordered by id.
     *
     * @param jobId The id of a job to retrieve source target objects for.
     * @see #lockSourceGroups(Session, Collection, List, Collection) for the batching details.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void lockJobSourceObjects(Long jobId)
    {
        // Get all the ids of the source objects of the job that have a target VID.
        Session session = sessionFactory.getCurrentSession();
        List<Long> parentIds = session.createQuery(
                        "select targetSource.id from JobObject targetSource " +
                                "where targetSource.job.id = :jobId and targetSource.targetVid is not null", Long.class)
                        .setParameter("jobId", jobId)
                        .setHibernateFlushMode(FlushMode.MANUAL)
                        .list();
        // The left join keeps children without a parent object, matched through their own
        // parentJob. Their parent id is null, so they are locked as unowned.
        List<Object[]> rows = session.createQuery(
                        "select targetSource.id, parentSource.id from ChildJobObject targetSource " +
                                "left join targetSource.parentJobObject parentSource " +
                                "where (targetSource.parentJob.id = :jobId or parentSource.job.id = :jobId) and " +
                                "targetSource.targetVid is not null " +
                                "order by targetSource.id", Object[].class)
                        .setParameter("jobId", jobId)
                        .setHibernateFlushMode(FlushMode.MANUAL)
                        .list();
        // Null adds no VID filter; both queries above already require a target VID.
        lockSourceGroups(session, parentIds, rows, null);
    }

    /**
     * Batches the lock for source details based on the given, correlated parent and child ids.
     *
     * @param session The active session, should be participating with transaction.
     * @param selectedParentIds The ids of the parent source details.
     * @param children The list of ordered correlated rows containing (childId, parentId).
     * @param backupObjectVids Optional; restricts the locked rows to those with a target VID
     *                         that is within this collection.
     *
     */
    private void lockSourceGroups(
            final Session session,
            final Collection<Long> selectedParentIds,
            final List<Object[]> children,
            final Collection<String> backupObjectVids)
    {
        /*
         * Group child details by parent id and ensure that the parents
         * are in sorted order, but keep the child array order the same as
         * it is returned in to maintain id order.
         */
        final TreeSet<Long> parentIds = new TreeSet<>(selectedParentIds);
        // Keys are sorted by parent id; each child list keeps the incoming row order.
        final TreeMap<Long, List<Long>> childrenByParent = new TreeMap<>();
        final ArrayList<Long> unownedChildren = new ArrayList<>();
        for (Object[] child: children) {
            final Long childId = (Long) child[0];
            final Long parentId = (Long) child[1];
            if (parentId == null) {
                unownedChildren.add(childId);
            } else {
                childrenByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(childId);
            }
        }

        /*
         * Walk the owners in id order, alternating between batches of parents
         * and batches of children so that parents are locked before their children.
         */
        final TreeSet<Long> owners = new TreeSet<>(parentIds);
        // Owners include parents reached only through their children. These are walked for
        // ordering, but being outside parentIds they are never locked.
        owners.addAll(childrenByParent.keySet());
        ArrayList<Long> pendingParents = new ArrayList<>();
        ArrayList<Long> pendingChildren = new ArrayList<>();
        for (Long ownerId : owners) {
            if (parentIds.contains(ownerId)) {
                lockSourceRows(session, ChildJobObject.class, pendingChildren, backupObjectVids);
                pendingChildren.clear();
                pendingParents.add(ownerId);
            }
            // Before queueing this owner's children, lock the parents queued so far.
            final List<Long> childIds = childrenByParent.getOrDefault(ownerId, List.of());
            // Each switch between batches locks what the other batch has queued, so at most one
            // list is non-empty between owners.
            if (!childIds.isEmpty()) {
                lockSourceRows(session, JobObject.class, pendingParents, backupObjectVids);
                pendingParents.clear();
                pendingChildren.addAll(childIds);
            }
        }

        /*
         * Lock any remaining parents and children and finally any unowned.
         */
        lockSourceRows(session, JobObject.class, pendingParents, backupObjectVids);
        // Unowned children are locked last, in the row order both callers sort by child id.
        lockSourceRows(session, ChildJobObject.class, pendingChildren, backupObjectVids);
        lockSourceRows(session, ChildJobObject.class, unownedChildren, backupObjectVids);
    }

    /**
     * Locks a set of rows, of a given source entity class, referenced by the given id
     * values.
     *
     * @param session The active session, should be participating with transaction.
     * @param sourceClass A mapped entity class, probably {@linkplain JobObject}
     *                      or {@linkplain ChildJobObject}.
     * @param sourceIds The ids of the rows to lock.
     * @param backupObjectVids Optional collection of backup VIDs
     * @see #lockSourceGroups(Session, Collection, List, Collection)
     *
     */
    private void lockSourceRows(
            final Session session,
            final Class<?> sourceClass,
            final Collection<Long> sourceIds,
            final Collection<String> backupObjectVids) {
        // An empty batch is skipped, so no empty in-list is sent.
        if (!sourceIds.isEmpty()) {
            // Child rows are ordered by parent id, then id, and other rows by id, so locks follow
            // a fixed order.
            final Query<?> query = session.createQuery(
                            "from " + sourceClass.getName() + " targetSource where targetSource.id in (:ids) " +
                                    (backupObjectVids == null ? "" : "and targetSource.targetVid in (:vids) ") +
                                    "order by " +
                                    (sourceClass == ChildJobObject.class ?
                                            "targetSource.parentJobObject.id, " :
                                            "") +
                                    "targetSource.id", sourceClass)
                            .setParameterList("ids", sourceIds);
            if (backupObjectVids != null) {
                query.setParameterList("vids", backupObjectVids);
            }
            query.setLockMode("targetSource", LockMode.PESSIMISTIC_WRITE)
                            .setHibernateFlushMode(FlushMode.MANUAL)
                            .list();
        }
    }
}
