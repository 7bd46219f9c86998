/*
 * Gathers, per backup object, the lookup data a backup object list needs: which job UUIDs exist,
 * the latest savepoint creation date, the encryption state, immutability, ransomware scan status
 * and the last live savepoint. getBackupObjectListSupport is the entry point. It splits the input
 * into chunks, picks a Postgres aggregate path or an in-memory path for savepoint data, and passes
 * its local maps and sets to private collectors that fill them by reference. It then wraps them in
 * a BackupObjectListSupport record. If one Postgres aggregate query fails, every later chunk in
 * that call switches to the in-memory path.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.savepoint.core.RansomwareScanStatusResolver;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no per-call state in fields; every result container is created locally in
 * getBackupObjectListSupport, so concurrent calls do not share data.
 */
@Component
public class GetBackupObjectListSupportOperation
{
  @Autowired
  private GenericResolver gr;

  @Autowired
  private GetBackupObjectEncryptionStateOperation getBackupObjectEncryptionStateOperation;

  @Autowired
  private SavepointEncryptionServiceDao savepointEncryptionServiceDao;

  @Autowired
  private SessionFactory sessionFactory;

  /**
   * Used only to report a failed Postgres aggregate query before the in-memory fallback runs.
   */
  @Autowired
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  /**
   * Supplies the repository's own current time, against which savepoint immutability expiry is
   * compared.
   */
  @Autowired
  private BackupRepositoryService backupRepositoryService;

  /**
   * Never returns null. Any Throwable, including an Error or a failure inside the fallback path,
   * is wrapped in BackupObjectServiceException, so callers get either the whole result or none of
   * it.
   */
  @Transactional(readOnly = true)
  public BackupObjectListSupport getBackupObjectListSupport(List<BackupObject> bos)
    throws BackupObjectServiceException
  {
    // These containers are shared accumulators. Each collector adds entries keyed by backup object
    // id, or by job UUID for the job set, and the record exposes the same instances.
    Map<Long, DateTime> latestSavepointCreatedDates = new HashMap<>();
    Map<Long, CheckEncryptionStateResponse> encryptionStates = new HashMap<>();
    Set<String> existingJobUuids = new HashSet<>();
    Set<Long> immutableBackupObjectIds = new HashSet<>();
    Set<Long> immutableCorruptedBackupObjectIds = new HashSet<>();
    Map<Long, SavepointRansomwareScan.SCAN_STATUS> ransomwareScanStatuses = new HashMap<>();
    Map<Long, Savepoint> lastSavepoints = new HashMap<>();
    // Null or empty input yields a record of empty collections without touching the database. Its
    // getters then return null and its is-methods return false.
    if (bos == null || bos.isEmpty())
    {
      return new BackupObjectListSupport(latestSavepointCreatedDates, encryptionStates, existingJobUuids,
        immutableBackupObjectIds, immutableCorruptedBackupObjectIds, ransomwareScanStatuses, lastSavepoints);
    }

    try
    {
      // Null UUIDs are dropped and duplicates removed, so each IN list is minimal. Lookups run in
      // chunks of 1000; for example, 2500 UUIDs become queries of 1000, 1000 and 500.
      List<String> jobUuidList = bos.stream().map(BackupObject::getJobUuid).filter(Objects::nonNull).distinct().collect(Collectors.toList());
      for (int i = 0; i < jobUuidList.size(); i += 1000)
      {
        List<String> chunkUuids = jobUuidList.subList(i, Math.min(i + 1000, jobUuidList.size()));
        // Only UUIDs of jobs that were actually found are added, so isJobExists is false for
        // deleted or unknown jobs.
        gr.getMultipleByAttribute(Job.class, null, "uuid", chunkUuids).stream().map(Job::getUuid)
          .forEach(existingJobUuids::add);
      }

      // Checked once per call. The flag can later turn false but never turns back to true within
      // the same call.
      boolean usePostgresJsonPath = CommonUtils.isPostgres(sessionFactory);

      // Chunks of 200 objects; for example, 450 objects give ranges 0–199, 200–399 and 400–449.
      // subList returns views, so bos must not be modified during the call.
      for (int i = 0; i < bos.size(); i += 200)
      {
        List<BackupObject> chunk = bos.subList(i, Math.min(i + 200, bos.size()));

        if (usePostgresJsonPath)
        {
          // Feeding the return value back means one failure moves all remaining chunks to the
          // in-memory path. Chunks already handled keep their Postgres results.
          usePostgresJsonPath = collectSavepointSupportPostgres(chunk, latestSavepointCreatedDates, encryptionStates);
        }
        else
        {
          collectSavepointSupportInMemory(chunk, latestSavepointCreatedDates, encryptionStates);
        }

        // Runs for every chunk whichever savepoint path was taken above.
        collectSavepointStatusSupport(chunk, ransomwareScanStatuses, lastSavepoints);
      }
      // Runs once over the whole list because it regroups objects by repository and chunks each
      // group itself.
      collectImmutableSupport(bos, immutableBackupObjectIds, immutableCorruptedBackupObjectIds);

      return new BackupObjectListSupport(latestSavepointCreatedDates, encryptionStates, existingJobUuids,
        immutableBackupObjectIds, immutableCorruptedBackupObjectIds, ransomwareScanStatuses, lastSavepoints);
    }
    catch (Throwable t)
    {
      throw new BackupObjectServiceException(t);
    }
  }

  /**
   * Only objects whose repository is non-federated and supports object lock are considered.
   * Objects without a repository never reach either set, so isImmutable stays false for them.
   * Repository time is read once per repository, then each group is queried in chunks of 200.
   */
  private void collectImmutableSupport(List<BackupObject> bos, Set<Long> immutableBoIds,
    Set<Long> immutableCorruptedBoIds)
  {
    Map<Long, BackupRepository> reposById = new HashMap<>();
    Map<Long, List<Long>> boIdsByRepo = new HashMap<>();

    for (BackupObject bo : bos)
    {
      BackupRepository br = bo.getRepository();
      if (br != null && !br.isFederatedRepository() && br.isImmutableObjectLockSupported())
      {
        // The first repository instance seen for an id is kept and used for the time lookup.
        reposById.putIfAbsent(br.getId(), br);
        boIdsByRepo.computeIfAbsent(br.getId(), k -> new ArrayList<>()).add(bo.getId());
      }
    }

    for (Map.Entry<Long, List<Long>> entry : boIdsByRepo.entrySet())
    {
      DateTime repositoryTime = backupRepositoryService.getRepositoryTime(reposById.get(entry.getKey()));

      List<Long> repoBoIds = entry.getValue();
      for (int i = 0; i < repoBoIds.size(); i += 200)
      {
        List<Long> chunk = repoBoIds.subList(i, Math.min(i + 200, repoBoIds.size()));
        // Two queries per chunk. The corrupted query applies the same filters plus a checkState
        // restriction, so the corrupted set is always a subset of the immutable set.
        immutableBoIds.addAll(immutableSavepointBoIds(chunk, repositoryTime, false));
        immutableCorruptedBoIds.addAll(immutableSavepointBoIds(chunk, repositoryTime, true));
      }
    }
  }

  /**
   * Returns the distinct backup object ids having at least one savepoint whose immutableExpired is
   * at or after repositoryTime. With corruptedOrMissingOnly, only savepoints in CORRUPTED or
   * NOT_FOUND state count. An empty id list returns an immutable empty set without a query.
   */
  private Set<Long> immutableSavepointBoIds(List<Long> boIds, DateTime repositoryTime, boolean corruptedOrMissingOnly)
  {
    if (boIds.isEmpty())
    {
      return Collections.emptySet();
    }
    Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Savepoint.class)
      .add(Restrictions.in("backupObjectSavepointId", boIds))
      .add(Restrictions.ge("immutableExpired", repositoryTime));
    if (corruptedOrMissingOnly)
    {
      criteria.add(Restrictions.in("checkState", CollectionUtils.arl(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND)));
    }
    criteria.setProjection(Projections.distinct(Projections.property("backupObjectSavepointId"))).setReadOnly(true);

    Set<Long> result = new HashSet<>();
    for (Object boId : criteria.list())
    {
      if (boId != null)
      {
        // Casting through Number accepts whichever numeric type the projection yields; null ids
        // are skipped.
        result.add(((Number) boId).longValue());
      }
    }
    return result;
  }

  /**
   * Loads full savepoint entities for the chunk, groups them by backup object id, and derives the
   * latest creation date per object. Every object in the chunk gets a date entry, null when it has
   * no savepoints. The same grouping is then reused to compute encryption states.
   */
  private void collectSavepointSupportInMemory(List<BackupObject> chunk, Map<Long, DateTime> latestDates,
    Map<Long, CheckEncryptionStateResponse> encryptionStates)
  {
    List<Object> boIds = new ArrayList<>();
    for (BackupObject bo : chunk)
    {
      boIds.add(bo.getId());
    }

    Filter filter = Filter.create().setUseUnlimitedCount(true).setCriteria(CollectionUtils.arl(new FilterCriterion()
      .setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.IN).setValues(boIds)));
    List<Savepoint> savepoints = gr.getListNoTotalCount(Savepoint.class, filter).getList();

    Map<Long, List<Savepoint>> savepointsByBoId = new HashMap<>();
    for (Savepoint sp : savepoints)
    {
      savepointsByBoId.computeIfAbsent(sp.getBackupObjectSavepointId(), k -> new ArrayList<>()).add(sp);
    }

    for (BackupObject bo : chunk)
    {
      DateTime latest = null;
      boolean hasNullCreated = false;
      // A single savepoint with a null created date makes the whole result null. For example,
      // dates 12:00, null and 10:00 give null even though 12:00 was already seen, because the loop
      // breaks at the null.
      for (Savepoint sp : savepointsByBoId.getOrDefault(bo.getId(), Collections.emptyList()))
      {
        DateTime created = sp.getCreated();
        if (created == null)
        {
          hasNullCreated = true;
          break;
        }
        if (latest == null || created.isAfter(latest))
        {
          latest = created;
        }
      }
      latestDates.put(bo.getId(), hasNullCreated ? null : latest);
    }

    encryptionStates.putAll(getBackupObjectEncryptionStateOperation.getBackupObjectEncryptionStates(chunk, savepointsByBoId));
  }

  /**
   * Self-backup objects always take the in-memory path, while the rest use the aggregate DAO
   * query. Returns false only when that query threw; it returns true when there are no non-self
   * objects.
   */
  private boolean collectSavepointSupportPostgres(List<BackupObject> chunk, Map<Long, DateTime> latestDates,
    Map<Long, CheckEncryptionStateResponse> encryptionStates)
  {
    List<BackupObject> selfBackup = new ArrayList<>();
    List<BackupObject> nonSelfBackup = new ArrayList<>();
    for (BackupObject bo : chunk)
    {
      if (BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType())
      {
        selfBackup.add(bo);
      }
      else
      {
        nonSelfBackup.add(bo);
      }
    }

    if (!selfBackup.isEmpty())
    {
      collectSavepointSupportInMemory(selfBackup, latestDates, encryptionStates);
    }

    if (nonSelfBackup.isEmpty())
    {
      return true;
    }

    try
    {
      collectNonSelfSupportPostgres(nonSelfBackup, latestDates, encryptionStates);
      return true;
    }
    catch (Exception e)
    {
      alerter.error(e);
      // Both paths write with put, so the in-memory pass overwrites any entries the failed attempt
      // wrote before throwing.
      collectSavepointSupportInMemory(nonSelfBackup, latestDates, encryptionStates);
      return false;
    }
  }

  /**
   * Works from flat per-savepoint flag rows instead of loading entities. It tallies encryption
   * counts and tracks the maximum created value as a long per object, following the same null-date
   * rule as the in-memory path.
   */
  private void collectNonSelfSupportPostgres(List<BackupObject> nonSelfBackup, Map<Long, DateTime> latestDates,
    Map<Long, CheckEncryptionStateResponse> encryptionStates)
  {
    List<Long> boIds = new ArrayList<>();
    for (BackupObject bo : nonSelfBackup)
    {
      boIds.add(bo.getId());
    }

    // per backup object: [total savepoints, encrypted, encrypted with password available]
    Map<Long, int[]> counts = new HashMap<>();
    Map<Long, Long> maxCreated = new HashMap<>();
    Map<Long, Boolean> anyNullCreated = new HashMap<>();
    for (BackupObject bo : nonSelfBackup)
    {
      // Zero counts are pre-filled, so objects without savepoints still get an encryption state
      // and the lookup in the last loop never returns null.
      counts.put(bo.getId(), new int[3]);
    }

    for (SavepointEncryptionServiceDao.EncryptionFlags f : savepointEncryptionServiceDao.getEncryptionFlagsByBackupObjectIds(boIds))
    {
      // computeIfAbsent also covers rows for ids that were not pre-filled; the final loop only
      // reads ids from nonSelfBackup, so such entries are ignored.
      int[] c = counts.computeIfAbsent(f.backupObjectId(), k -> new int[3]);
      // Example: one unencrypted savepoint plus two encrypted ones, one of them with a password
      // available, gives [3, 2, 1]. Because the nesting counts passwords only for encrypted
      // savepoints, c[2] never exceeds c[1], which never exceeds c[0].
      c[0]++;
      if (f.encrypted())
      {
        c[1]++;
        if (f.passwordAvailable())
        {
          c[2]++;
        }
      }

      // Once set, the null flag is never cleared, so later rows with dates cannot restore a latest
      // date for that object.
      if (f.created() == null)
      {
        anyNullCreated.put(f.backupObjectId(), true);
      }
      else
      {
        Long mx = maxCreated.get(f.backupObjectId());
        if (mx == null || f.created() > mx)
        {
          maxCreated.put(f.backupObjectId(), f.created());
        }
      }
    }

    for (BackupObject bo : nonSelfBackup)
    {
      int[] c = counts.get(bo.getId());
      encryptionStates.put(bo.getId(),
        getBackupObjectEncryptionStateOperation.fromCounts(c[0], c[1], c[2], true));

      Long mx = maxCreated.get(bo.getId());
      // Joda reads a Long as epoch milliseconds. Rows with created 100 and 200 and no nulls give
      // DateTime(200); no rows, or any null, give null.
      DateTime latest = Boolean.TRUE.equals(anyNullCreated.get(bo.getId())) || mx == null ? null : new DateTime(mx);
      latestDates.put(bo.getId(), latest);
    }
  }

  /**
   * One projection query fetches every savepoint of the chunk, oldest first, to find each object's
   * newest eligible savepoint and its chronological savepoint ids. Scan statuses are resolved only
   * for objects that support ransomware scanning: first per savepoint, then per object. The chosen
   * last savepoints are then loaded as entities in one batch.
   */
  private void collectSavepointStatusSupport(List<BackupObject> chunk, Map<Long, SavepointRansomwareScan.SCAN_STATUS> scanStatuses,
    Map<Long, Savepoint> lastSavepoints)
  {
    List<Long> boIds = new ArrayList<>();
    List<Long> scanSupportedBoIds = new ArrayList<>();
    for (BackupObject bo : chunk)
    {
      boIds.add(bo.getId());

      if (RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType()))
      {
        scanSupportedBoIds.add(bo.getId());
      }
    }

    List<Object[]> savepointRows = sessionFactory.getCurrentSession().createCriteria(Savepoint.class)
      .add(Restrictions.in("backupObjectSavepointId", boIds))
      .setProjection(Projections.projectionList()
        .add(Projections.property("id"))
        .add(Projections.property("backupObjectSavepointId"))
        .add(Projections.property("checkState"))
        .add(Projections.property("removalState")))
      .addOrder(Order.asc("created"))
      .setReadOnly(true)
      .list();

    Map<Long, List<Long>> savepointIdsByBoId = new HashMap<>();
    Map<Long, Long> lastSavepointIdByBoId = new HashMap<>();
    for (Object[] row : savepointRows)
    {
      Long savepointId = ((Number) row[0]).longValue();
      Long boId = ((Number) row[1]).longValue();
      savepointIdsByBoId.computeIfAbsent(boId, k -> new ArrayList<>()).add(savepointId);

      Savepoint.CHECK_STATE checkState = (Savepoint.CHECK_STATE) row[2];
      // Skipped savepoints were already added to savepointIdsByBoId. They still count toward scan
      // status but can never become the last savepoint.
      if ((checkState != null && checkState.isFederatedRepositoryInvalidState())
        || Savepoint.REMOVAL_STATE.REMOVED.equals(row[3]))
      {
        continue;
      }
      lastSavepointIdByBoId.put(boId, savepointId);
    }

    Map<Long, List<SavepointRansomwareScan.SCAN_STATUS>> scanStatusesBySavepointId = new HashMap<>();
    if (!scanSupportedBoIds.isEmpty())
    {
      // Ordering by scan created and then id keeps each savepoint's status list chronological,
      // with a deterministic order when timestamps tie.
      List<Object[]> scanRows = sessionFactory.getCurrentSession().createCriteria(SavepointRansomwareScan.class)
        .createAlias("savepoint", "sp")
        .add(Restrictions.in("sp.backupObjectSavepointId", scanSupportedBoIds))
        .setProjection(Projections.projectionList()
          .add(Projections.property("sp.id"))
          .add(Projections.property("scanStatus")))
        .addOrder(Order.asc("created"))
        .addOrder(Order.asc("id"))
        .setReadOnly(true)
        .list();

      for (Object[] row : scanRows)
      {
        scanStatusesBySavepointId.computeIfAbsent(((Number) row[0]).longValue(), k -> new ArrayList<>())
          .add((SavepointRansomwareScan.SCAN_STATUS) row[1]);
      }

      for (Long boId : scanSupportedBoIds)
      {
        List<Long> savepointIds = savepointIdsByBoId.getOrDefault(boId, Collections.emptyList());
        List<SavepointRansomwareScan.SCAN_STATUS> statuses = new ArrayList<>(savepointIds.size());
        for (Long savepointId : savepointIds)
        {
          // A savepoint with no scans passes null to the resolver.
          statuses.add(RansomwareScanStatusResolver.resolveFromStatuses(scanStatusesBySavepointId.get(savepointId)));
        }
        // Supported objects with no savepoints still get an entry, resolved from an empty list.
        // Unsupported objects get none, so getRansomwareScanStatus returns null for them.
        scanStatuses.put(boId, RansomwareScanStatusResolver.resolveForBackupObject(statuses));
      }
    }

    if (!lastSavepointIdByBoId.isEmpty())
    {
      Map<Long, Savepoint> savepointsById = new HashMap<>();
      // At most one id per object, so at most 200 ids go into this IN list.
      for (Savepoint sp : gr.getMultipleByAttribute(Savepoint.class, null, "id", new ArrayList<>(lastSavepointIdByBoId.values())))
      {
        savepointsById.put(sp.getId(), sp);
      }
      for (Map.Entry<Long, Long> entry : lastSavepointIdByBoId.entrySet())
      {
        // If the entity was not returned, null is stored under that backup object id.
        lastSavepoints.put(entry.getKey(), savepointsById.get(entry.getValue()));
      }
    }
  }

  /**
   * Read-side view over the collected maps and sets. Map getters return null for absent ids, so a
   * missing date cannot be told apart from one left null on purpose. The is-methods return false
   * for null arguments.
   */
  public record BackupObjectListSupport(Map<Long, DateTime> latestSavepointCreatedDates,
    Map<Long, CheckEncryptionStateResponse> encryptionStates, Set<String> existingJobUuids,
    Set<Long> immutableBackupObjectIds, Set<Long> immutableCorruptedBackupObjectIds,
    Map<Long, SavepointRansomwareScan.SCAN_STATUS> ransomwareScanStatuses, Map<Long, Savepoint> lastSavepoints)
  {
    public DateTime getLatestSavepointCreatedDate(Long backupObjectId)
    {
      return latestSavepointCreatedDates.get(backupObjectId);
    }

    public SavepointRansomwareScan.SCAN_STATUS getRansomwareScanStatus(Long backupObjectId)
    {
      return ransomwareScanStatuses.get(backupObjectId);
    }

    public Savepoint getLastSavepoint(Long backupObjectId)
    {
      return lastSavepoints.get(backupObjectId);
    }

    public CheckEncryptionStateResponse getEncryptionState(Long backupObjectId)
    {
      return encryptionStates.get(backupObjectId);
    }

    public boolean isJobExists(String jobUuid)
    {
      return jobUuid != null && existingJobUuids.contains(jobUuid);
    }

    public boolean isImmutable(Long backupObjectId)
    {
      return backupObjectId != null && immutableBackupObjectIds.contains(backupObjectId);
    }

    public boolean isImmutableCorrupted(Long backupObjectId)
    {
      return backupObjectId != null && immutableCorruptedBackupObjectIds.contains(backupObjectId);
    }
  }
}
