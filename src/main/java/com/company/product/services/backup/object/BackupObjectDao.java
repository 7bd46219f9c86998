/*
 * Reads and updates backup objects and their savepoints through
 * sessionFactory.getCurrentSession(), so callers need a Hibernate session bound to the current
 * context. Most methods run one HQL query and return a count, an id list or a flag.
 * reparentSavepoints issues bulk updates in batches. synchronizeTapeVisibilityInCurrentSession
 * edits the session's loaded-state snapshot as well as the entity. getBackupObjectConsumedKb maps
 * query rows back onto the order of the caller's ids.
 */
package com.company.product.services.backup.object;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.hibernate.DaoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupObjectDao {
    @Autowired
    protected SessionFactory sessionFactory;

    private static final int REPARENT_BATCH_SIZE = 500;

    /**
     * Sets emptyAfterMarkAsFree on the entity and also writes it into its loaded-state snapshot,
     * so Hibernate's dirty check sees no change for this property and flushes no UPDATE for it.
     * The entity must be associated with the current session.
     */
    public void synchronizeTapeVisibilityInCurrentSession(BackupObject backupObject, boolean emptyAfterMarkAsFree) {
        // The persistence context is keyed by the real instance, so a proxy is unwrapped before
        // the entry lookup.
        final BackupObject managed = (BackupObject) Hibernate.unproxy(backupObject);
        final SessionImplementor session = sessionFactory.getCurrentSession().unwrap(SessionImplementor.class);
        final EntityEntry entry = session.getPersistenceContext().getEntry(managed);
        final Object[] loadedState = entry.getLoadedState();
        // When the entry keeps no snapshot, only the entity field is set.
        if (loadedState != null) {
            final int index = entry.getPersister().getEntityMetamodel().getPropertyIndex("emptyAfterMarkAsFree");
            loadedState[index] = emptyAfterMarkAsFree;
        }
        managed.setEmptyAfterMarkAsFree(emptyAfterMarkAsFree);
    }

    /**
     * The count query is read-only and cacheable, and an empty result list yields 0.
     */
    public long getCountByHvType(CommonConstants.HvType hvType) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE bo.hvType = :hvType")
                .setParameter("hvType", hvType)
                .setReadOnly(true)
                .setCacheable(true);

        final List result = query.list();
        return result.isEmpty() ? 0L : (Long) result.get(0);
    }

    /**
     * A CORRUPTED savepoint counts for the repository through its actualRepositoryId, or, when
     * that is null or not positive, through its backup object's repository. For example,
     * actualRepositoryId 0 with bo.repository.id 7 counts for repository 7.
     */
    public long getCorruptedSavepointCountInRepository(Long repositoryId) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(sp.id) FROM Savepoint sp, BackupObject bo WHERE sp.backupObjectSavepointId = bo.id" +
                        " AND sp.checkState = :state AND (sp.actualRepositoryId = :repositoryId OR ((sp.actualRepositoryId IS NULL OR sp.actualRepositoryId <= 0) AND bo.repository.id = :repositoryId))")
                .setParameter("state", Savepoint.CHECK_STATE.CORRUPTED)
                .setParameter("repositoryId", repositoryId);

        // COUNT yields exactly one row, so uniqueResult returns a number even when nothing
        // matches.
        Number corruptedSavepointCount = (Number) query.uniqueResult();

        return corruptedSavepointCount.longValue();
    }

    public List<Long> getBackupObjectIds(BackupRepository br) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br")
                .setParameter("br", br);

        return query.list();
    }

    public List<Long> getBackupObjectIds(BackupRepository br, Hierarchical.CONDITION condition) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br  AND condition = :condition")
                .setParameter("br", br)
                .setParameter("condition", condition);

        return query.list();
    }

    /**
     * Returns true once any backup object in the repository joins more than one distinct federated
     * member. setMaxResults(1) means only the first such id is fetched.
     */
    public boolean hasBackupObjectOnSeveralMembers(BackupRepository fr) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT bo.id FROM BackupObject bo JOIN bo.federatedRepositoryMembers m WHERE bo.repository = :fr GROUP BY bo.id HAVING COUNT(DISTINCT m.id) > 1")
                .setParameter("fr", fr)
                .setMaxResults(1)
                .setReadOnly(true);

        return !query.list().isEmpty();
    }

    public int getSavepointCountByState(Long boId, Savepoint.CHECK_STATE checkState) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM Savepoint WHERE backupObjectSavepointId = :boId AND checkState = :checkState")
                .setParameter("boId", boId)
                .setParameter("checkState", checkState);

        final List list = query.list();
        // The HQL COUNT comes back as Long and is narrowed to int.
        return list.isEmpty() ? 0 : ((Long) list.get(0)).intValue();
    }

    public List<Long> getSavepointIdsByState(List<Long> boIdList, Savepoint.CHECK_STATE checkState) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM Savepoint WHERE backupObjectSavepointId IN (:boIdList) AND checkState = :checkState")
                .setParameter("boIdList", boIdList)
                .setParameter("checkState", checkState);

        return query.list();
    }

    /**
     * Returns one backup object id per matching savepoint, so an object with several matching
     * savepoints appears several times.
     */
    public List<Long> getBackupObjectIdsBySavepointStates(List<Long> boIdList, List<Savepoint.CHECK_STATE> checkStates) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT backupObjectSavepointId FROM Savepoint WHERE backupObjectSavepointId IN (:boIdList) AND checkState IN :checkStates")
                .setParameter("boIdList", boIdList)
                .setParameter("checkStates", checkStates);

        return query.list();
    }

    /**
     * Moves the savepoints to the given backup object and clears their actual and federated
     * repository ids. Returns the rows hit by the move updates only. Null or empty ids, or a null
     * target, return 0 without any query.
     */
    public int reparentSavepoints(List<Long> savepointIds, Long backupObjectId) {
        if (savepointIds == null || savepointIds.isEmpty() || backupObjectId == null) {
            return 0;
        }

        // Nulls and duplicates are dropped first, for example [5, null, 5, 9] becomes [5, 9].
        final List<Long> ids = savepointIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        int moved = 0;
        // Batches of 500 keep each IN list bounded: 1200 ids run as 500, 500 and 200. Bulk HQL
        // updates bypass the session's entity cache, so Savepoint instances already loaded keep
        // their old values.
        for (int from = 0; from < ids.size(); from += REPARENT_BATCH_SIZE) {
            final List<Long> batch = ids.subList(from, Math.min(from + REPARENT_BATCH_SIZE, ids.size()));
            moved += sessionFactory.getCurrentSession()
                    .createQuery("UPDATE Savepoint SET backupObjectSavepointId = :boId, actualRepositoryId = NULL, federatedRepositoryId = NULL WHERE id IN (:ids)")
                    .setParameter("boId", backupObjectId)
                    .setParameterList("ids", batch)
                    .executeUpdate();

            // On repasse les savepoints à NEUTRAL si ceux-ci avait un cache d'assignation invalidé
            sessionFactory.getCurrentSession()
                    .createQuery("UPDATE Savepoint SET checkState = :neutral WHERE id IN (:ids) AND checkState IN (:invalidStates)")
                    .setParameter("neutral", Savepoint.CHECK_STATE.NEUTRAL)
                    .setParameterList("ids", batch)
                    .setParameterList("invalidStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                    .executeUpdate();
        }
        return moved;
    }

    /**
     * The VM count and the template count come from two separate queries over the same converted
     * id list.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return new CountVmTypesResponse(getVmCount(vidList), getVmTemplateCount(vidList));
    }

    private int getVmTemplateCount(List<String> vidList) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE bo.isVmTemplate = true AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);

        final List result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0L : (Long) result.get(0));
    }

    /**
     * A null isVmTemplate is counted as a plain VM. Math.toIntExact throws ArithmeticException if
     * a count exceeds the int range.
     */
    private int getVmCount(List<String> vidList) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE (bo.isVmTemplate = false OR bo.isVmTemplate = null) AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);

        final List result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0L : (Long) result.get(0));
    }

    /**
     * Returns null when no backup object has this id. Otherwise it returns whether its sourceType
     * is SELF_BACKUP.
     */
    public Boolean isSelfBackup(Long id) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceType FROM BackupObject WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true)
                .setCacheable(true);
        final List result = query.list();
        return result.isEmpty() ? null : BackupObject.SOURCE_TYPE.SELF_BACKUP == result.get(0);
    }

    /**
     * Returns one entry per requested id, in the same order as boIds. Ids with no matching backup
     * object are left null.
     */
    public Long[] getBackupObjectConsumedKb(final Long[] boIds) {
        final List result = sessionFactory.getCurrentSession()
                .createQuery("SELECT bo.id, bos.consumed, br.dataStorageType FROM BackupObject bo"
                        + " LEFT JOIN bo.repository as br LEFT JOIN bo.stats as bos WHERE bo.id IN (:boIds)")
                .setParameter("boIds", Arrays.asList(boIds)).list();

        final Long[] consumedKbList = new Long[boIds.length];
        final Map<Long, Long> foundBoIdToConsumed = new HashMap<>(result.size());
        for (Object row : result) {
            Object[] o = (Object[]) row;
            long consumedKb;
            // The left joins can give a null stats value or a null repository type, and such rows
            // get NO_DATA. Forever-incremental repositories also get NO_DATA. Otherwise the
            // consumed value is divided by 1024 with truncation, so 3000 becomes 2.
            if (o.length == 3 && o[1] != null && o[2] != null) {
                consumedKb = o[2] == BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL ? CommonConstants.NO_DATA : (DaoUtils.asLong(o, 1) / 1024L);
            } else {
                consumedKb = CommonConstants.NO_DATA;
            }
            foundBoIdToConsumed.put(DaoUtils.asLong(o, 0), consumedKb);
        }

        // Repeated ids in boIds each receive the same value from the map.
        for (int i = 0; i < boIds.length; i++) {
            final Long boId = boIds[i];
            Long consumed = foundBoIdToConsumed.get(boId);
            consumedKbList[i] = consumed;
        }

        return consumedKbList;
    }
}
