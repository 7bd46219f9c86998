/*
 * Keeps an in-memory, per-tenant registry of shared and exclusive locks on objects identified by
 * type and id, and hands out LockResult handles whose UUID later refreshes, claims or releases the
 * lock. A single monitor serialises every read and write of the registry across all tenants. The
 * lock methods run a retry loop: under the monitor they check for a conflicting lock, record the
 * new lock through doLocking if there is none, and otherwise sleep outside the monitor before
 * trying again. Unlocking goes through deleteLock, which lowers reference counts and removes map
 * entries. Two periodic master-tenant tasks remove expired locks and log a size-capped dump of
 * every tenant's lock tables.
 */
package com.company.product.services.util.lock;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.lock.event.ObjectLockedEvent;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service that also reacts to tenant lifecycle calls: enabling the master tenant schedules
 * the housekeeping tasks, and disabling or removing any tenant drops that tenant's lock tables.
 */
@Service
public class LockServiceImpl implements LockService, TenantLifecycleAware {

   @Autowired
   @Qualifier("AlerterLocking")
   private Alerter alerter;

   @Autowired
   private EventService eventService;

   @Autowired
   private TaskExecutorService taskExecutorService;

   /**
    * One monitor for every tenant; all registry access holds it, and nested helpers re-enter it
    * because Java monitors are reentrant.
    */
   private final Object LOCK = new Object();

   /**
    * Each tenant gets its own LockHolder, created lazily by initialValue on first access, so locks
    * in one tenant never conflict with locks in another.
    */
   private TenantLocal<LockHolder> locks = new TenantLocal<LockHolder>() {
      @Override
      protected LockHolder initialValue() {
         return new LockHolder();
      }
   };

   /**
    * Cap on the dump string length in characters (256 * 1024); checked after each appended
    * section, so the final text can run one section past it.
    */
   private static final long MAX_STATISTICS_LOG_SIZE = 262144;

   @Override
   public void tenantEnable(TenantLifecycleRequest request) throws Exception {
      // Only the master tenant registers the event alerter and schedules the tasks; both tasks
      // cover all tenants through eachTenantNoException, so one set of tasks is enough.
      if (request.isMasterTenant()) {
         eventService.setCustomAlerterFor(alerter, new Class[]{ObjectLockedEvent.class, ObjectUnlockedEvent.class});

         String expireTaskName = Lang.get("services.locking.task.kill");
         // Expiry sweep runs every 5 seconds as the master system account.
         Schedule expireTaskSchedule = Schedule.createPeriodical(UUID.randomUUID(), expireTaskName, ScheduleConstants.EveryType.SECOND, 5, null).beSilent();
         taskExecutorService.queueUnique(expireTaskName, BasicAccountInfo.createMasterSystem(), expireTaskSchedule, (TaskClosure) factory -> runKillExpired());

         String reportTaskName = Lang.get("services.locking.dump");
         // Statistics dump runs every 5 minutes.
         Schedule reportTaskSchedule = Schedule.createPeriodical(UUID.randomUUID(), reportTaskName, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent();
         taskExecutorService.queueUnique(reportTaskName, BasicAccountInfo.createMasterSystem(), reportTaskSchedule, (TaskClosure) factory -> runPeriodicStatisticsDump());
      }
   }

   @Override
   public void tenantDisable(TenantLifecycleRequest request) throws Exception {
      removeAllTenantData(request.getTid());
   }

   @Override
   public void tenantRemove(TenantRemoveLifecycleRequest request) {
      removeAllTenantData(request.getTid());
   }

   /**
    * Dropping the tenant's holder discards all its locks without deleteLock, so no unlock events
    * or reference-count changes happen for them.
    */
   private void removeAllTenantData(final String tid) {
      synchronized (LOCK) {
         locks.remove(tid);
      }
   }

   @Override
   public boolean isLocked(HasTypeId type, Long checkedId) {
      synchronized (LOCK) {
         // Both checks run under a single hold of the monitor, so a lock cannot change kind
         // between the two lookups.
         return isLockedShared(type, checkedId) || isLockedExclusive(type, checkedId);
      }
   }

   @Override
   public List<? extends Identifiable> isLocked(List<? extends Identifiable> sourceList) {
      synchronized (LOCK) {
         // Keeps the input order and returns only the elements that hold a shared or exclusive
         // lock; this::isLocked resolves to the Identifiable overload.
         return sourceList
            .stream()
            .filter(this::isLocked)
            .collect(Collectors.toList())
         ;
      }
   }

   @Override
   public boolean isLocked(Identifiable object) {
      synchronized (LOCK) {
         return isLockedShared(object) || isLockedExclusive(object);
      }
   }

   @Override
   public boolean isLockedShared(HasTypeId type, Long checkedId) {
      synchronized (LOCK) {
         Map<Long, Set<LockMetadata>> readerLocks = locks.get().sharedLocks.get(type);
         return readerLocks != null && readerLocks.containsKey(checkedId);
      }
   }

   @Override
   public boolean isLockedShared(Identifiable object) {
      // The type lookup happens outside the monitor; only the map read in the delegate is
      // synchronised.
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return isLockedShared(typeInfo.getType(), object.getId());
   }

   @Override
   public boolean isLockedExclusive(HasTypeId type, Long checkedId) {
      synchronized (LOCK) {
         Map<Long, LockMetadata> writerLocks = locks.get().exclusiveLocks.get(type);
         return writerLocks != null && writerLocks.containsKey(checkedId);
      }
   }

   @Override
   public boolean isLockedExclusive(Identifiable object) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return isLockedExclusive(typeInfo.getType(), object.getId());
   }

   @Override
   public LockedStatus getLockedStatus(HasTypeId type, Long id) {
      synchronized (LOCK) {
         boolean isLockShared = isLockedShared(type, id);
         boolean isLockExclusive = isLockedExclusive(type, id);

         Set<LockingConstants.LOCK_REASON> lockReasons = null;
         Set<LockOwner> lockOwners = null;
         if (isLockExclusive) {
            // An exclusive lock takes precedence, and there is exactly one per key, so the reason
            // and owner sets hold a single element.
            LockResult lockResult = locks.get().exclusiveLocks.get(type).get(id).getLockResult();
            lockReasons = Collections.singleton(lockResult.getLockReason());
            lockOwners = Collections.singleton(lockResult.getOwner());
         } else if (isLockShared) {
            // Shared locks can have several holders; the reasons and owners are collected into
            // sets, so duplicates collapse.
            Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
            lockReasons = lockMetadataSet.stream()
                                         .map(item -> item.getLockResult().getLockReason())
                                         .collect(Collectors.toSet());

            lockOwners = lockMetadataSet.stream()
                                        .map(item -> item.getLockResult().getOwner())
                                        .collect(Collectors.toSet());
         }

         // When the object is not locked, both sets are null and firstNonNull turns them into
         // empty sets rather than nulls.
         return new LockedStatus(
            isLockShared,
            isLockExclusive,
            ObjectUtils.firstNonNull(lockReasons, Collections.<LockingConstants.LOCK_REASON>emptySet()),
            ObjectUtils.firstNonNull(lockOwners, Collections.<LockOwner>emptySet())
         );
      }
   }

   @Override
   public LockedStatus getLockedStatus(Identifiable object) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return getLockedStatus(typeInfo.getType(), object.getId());
   }

   @Override
   public LockStatusWithParent getLockedStatusWithParent(Identifiable object, Identifiable parent) {
      HasTypeId type = InventoryTypeService.getTypeInfoFromInstance(object).getType();
      HasTypeId parentType = InventoryTypeService.getTypeInfoFromInstance(parent).getType();
      Long id = object.getId();
      Long parentId = parent.getId();

      // The parent's lock result and the child's status are read under one hold, so they describe
      // the same moment.
      synchronized (LOCK) {
         return new LockStatusWithParent(
            getLockedResult(parentType, parentId),
            getLockedStatus(type, id)
         );
      }
   }

   @Override
   public LockResult lock(LockRequest request) {
      return lockSingle(
         request.getType(),
         request.getLockType(),
         request.getId(),
         request.getOwner(),
         request.getExpires(),
         request.getRetryPolicy(),
         request.isBindToThread(),
         request.getLockReason(),
         request.isSilent()
      );
   }

   @Override
   public LockContainer lock(List<LockRequest> request, @N LockRetryPolicy policy) {
      // With no explicit policy, the first request's policy governs the whole batch; an empty list
      // with a null policy uses the defaults and succeeds with an empty container.
      if (policy == null && !request.isEmpty()) {
         policy = request.getFirst().getRetryPolicy();
      }

      return lockMultiple(request, policy);
   }

   @Override
   public LockResult lock(HasTypeId type, Long id, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      // The convenience overloads take an exclusive, thread-bound, non-silent lock with the
      // default retry policy and no expiry, unless they pass a type or expiry of their own.
      return lockSingle(type, LOCK_TYPE.EXCLUSIVE, id, owner, null, null, true, lockReason, false);
   }

   @Override
   public LockContainer lock(HasTypeId type, Collection<Long> idList, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      List<LockRequest> requests = new ArrayList<>(idList.size());
      for (Long id : idList) {
         // Each id becomes a thread-bound exclusive request, and all of them are acquired together
         // or not at all through lockMultiple.
         requests.add(LockRequest.exclusive(type, id, owner, true, lockReason));
      }
      return lockMultiple(requests, null);
   }

   @Override
   public LockResult lock(HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, @N Long expires) {
      return lockSingle(type, lockType, id, owner, expires, null, true, lockReason, false);
   }

   @Override
   public LockResult lock(Identifiable object, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, @N Long expires) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return lockSingle(typeInfo.getType(), lockType, object.getId(), owner, expires, null, true, lockReason, false);
   }

   @Override
   public LockResult lock(Identifiable object, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return lockSingle(typeInfo.getType(), LOCK_TYPE.EXCLUSIVE, object.getId(), owner, null, null, true, lockReason, false);
   }

   /**
    * Returns the lock that stops a shared lock from being taken, or null if the caller may
    * proceed; only exclusive locks block shared ones, so any number of readers can share a key.
    */
   private LockMetadata canLockShared(HasTypeId type, Long id, boolean willBindToThread) {
      synchronized (LOCK) {
         Long tid = willBindToThread ? Long.valueOf(Thread.currentThread().getId()) : null;

         Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);
         if (exclusiveLocks != null && exclusiveLocks.containsKey(id)) {
            // thread id match - allow, because shared lock can be acquired recursively by the same thread which took exclusive to begin with
            boolean matchThread = willBindToThread && exclusiveLocks.get(id).isSameThread(tid);
            if (!matchThread) {
               // Returns the blocker itself so the caller can report its owner and reason.
               return exclusiveLocks.get(id);
            }
         }

         return null;
      }
   }

   /**
    * Returns the first lock that stops an exclusive lock from being taken, or null; exclusive
    * locks held by another thread and shared locks held by another thread both block.
    */
   private LockMetadata canLockExclusive(HasTypeId type, Long id, boolean willBindToThread) {
      synchronized (LOCK) {
         Long tid = willBindToThread ? Long.valueOf(Thread.currentThread().getId()) : null;

         Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);
         Map<Long, Set<LockMetadata>> sharedLocks = locks.get().sharedLocks.get(type);

         if (exclusiveLocks != null && exclusiveLocks.containsKey(id)) {
            // A thread-bound request from the thread that already holds the exclusive lock passes,
            // and doLocking then treats it as a recursive acquisition.
            boolean matchThread = willBindToThread && exclusiveLocks.get(id).isSameThread(tid);
            if (!matchThread) {
               return exclusiveLocks.get(id);
            }
         }
         if (sharedLocks != null && sharedLocks.containsKey(id)) {
            // A request that is not bound to a thread cannot prove it owns any reader, so any
            // shared lock blocks it.
            if (!willBindToThread) {
               return sharedLocks.get(id).iterator().next();
            }
            for (LockMetadata lm : sharedLocks.get(id)) {
               // shared locks held by the current thread do not block it
               if (!lm.isSameThread(tid)) {
                  return lm;
               }
            }
         }

         return null;
      }
   }

   private LockResult lockSingle(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner owner, @N Long expires, @N LockRetryPolicy policy, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason, boolean silent) {
      // Negative policy values are clamped to zero, so a count of 0 means a single attempt with no
      // retries.
      int retry = policy == null ? DEFAULT_RETRY_COUNT : Math.max(policy.getCount(), 0);
      int delay = policy == null ? DEFAULT_RETRY_DELAY : Math.max(policy.getDelay(), 0);

      int tried = 0;
      StopListener stopListener = policy == null ? null : policy.getStopListener();
      LockMetadata firstBlockingLock = null;
      do {
         synchronized (LOCK) {
            // The conflict check and the insert happen in the same hold of the monitor, so no
            // other thread can take a conflicting lock in between.
            firstBlockingLock = LOCK_TYPE.SHARED.equals(lockType) ? canLockShared(type, id, bindToThread) : canLockExclusive(type, id, bindToThread);

            if (firstBlockingLock == null) {
               LockResult result = doLocking(type, lockType, id, owner, expires, bindToThread, lockReason, silent);
               // doLocking can still refuse, for example when the id is null; the loop then
               // retries as if blocked, and reports no blocker because none was found.
               if (result.granted()) {
                  return result;
               }
            }
         }

         // tried counts completed attempts; with a retry count of 2, attempts 1 and 2 sleep and
         // attempt 3 breaks, so there are count + 1 attempts in total.
         if (++tried > retry || (stopListener != null && stopListener.isStopped())) {
            break;
         }

         // The sleep happens outside the monitor so holders can release in the meantime.
         Utils.sleepPeacefully(delay);
      } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

      // The blocker seen on the last attempt is reported, which may differ from the one seen
      // first.
      LockResult lockResult = firstBlockingLock == null ? null : firstBlockingLock.getLockResult();
      BlockingLockInfo firstBlockingLockInfo = lockResult != null ?
         new BlockingLockInfo(
            lockResult.getOwner(),
            lockResult.getLockReason()
         ) : null;

      // Rejection carries the requested lock's type, id, kind, owner and reason plus the blocker's
      // owner and reason when known.
      return LockResult.rejectLock(type, id, lockType, owner, lockReason, firstBlockingLockInfo);
   }

   /**
    * All-or-nothing acquisition: every request is checked against the held locks first, and only
    * if none conflicts are they all recorded; the requests are not checked against each other, so
    * two exclusive requests for the same key in one batch become one lock with a raised reference
    * count.
    */
   private LockContainer lockMultiple(List<LockRequest> requests, @N LockRetryPolicy policy) {
      int retry = policy == null ? DEFAULT_RETRY_COUNT : Math.max(policy.getCount(), 0);
      int delay = policy == null ? DEFAULT_RETRY_DELAY : Math.max(policy.getDelay(), 0);

      int tried = 0;
      StopListener stopListener = policy == null ? null : policy.getStopListener();
      LockMetadata firstBlockingLock = null;
      do {
         synchronized (LOCK) {

            boolean exists = false;
            // Reset on each attempt so a blocker from an earlier pass is not reported after it has
            // gone.
            firstBlockingLock = null;
            for (LockRequest request : requests) {
               firstBlockingLock = LOCK_TYPE.SHARED.equals(request.getLockType()) ?
                  canLockShared(request.getType(), request.getId(), request.isBindToThread()) :
                  canLockExclusive(request.getType(), request.getId(), request.isBindToThread());
               if (firstBlockingLock != null) {
                  exists = true;
                  break;
               }
            }

            if (!exists) {
               List<LockResult> locks = new ArrayList<>(requests.size());
               boolean lockedAll = true;
               for (LockRequest request : requests) {
                  LockResult result = doLocking(
                     request.getType(),
                     request.getLockType(),
                     request.getId(),
                     request.getOwner(),
                     request.getExpires(),
                     request.isBindToThread(),
                     request.getLockReason(),
                     request.isSilent()
                  );

                  if (!result.granted()) {
                     // This local list shadows the locks field; unlocking it rolls back what this
                     // pass has already recorded, including any recursive reference counts, before
                     // the retry.
                     unlock(locks); // release previously acquired locks
                     lockedAll = false;
                     break;
                  } else {
                     locks.add(result);
                  }
               }

               if (lockedAll) {
                  // The container lists the granted results in request order and has no blocking
                  // info.
                  return new LockContainer(locks, null);
               }
            }
         }

         if (++tried > retry || (stopListener != null && stopListener.isStopped())) {
            break;
         }

         Utils.sleepPeacefully(delay);
      } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

      BlockingLockInfo blockingLockInfo = null;
      if (firstBlockingLock != null) {
         blockingLockInfo = new BlockingLockInfo(
            firstBlockingLock.getLockResult().getOwner(),
            firstBlockingLock.getLockResult().getLockReason()
         );
      }

      // Failure gives an empty lock list plus the last blocker's owner and reason, or null info if
      // no blocker was found.
      return new LockContainer(Collections.emptyList(), blockingLockInfo);
   }

   /**
    * Records a lock without checking for conflicts, so callers must run canLockShared or
    * canLockExclusive first and hold the monitor across both steps.
    */
   private LockResult doLocking(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner owner, @N Long expires, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean silent) {
      if (!silent) {
         logInfo("services.locking.start", String.valueOf(lockType), String.valueOf(type), String.valueOf(id), String.valueOf(owner), String.valueOf(expires), String.valueOf(bindToThread), String.valueOf(lockReason));
      }

      // A null id is rejected before any map is touched, and the result carries no blocking info.
      if (id == null) {
         LockResult result = LockResult.rejectLock(type, id, lockType, owner, lockReason, null);

         if (!silent) {
            logInfo("services.locking.finish", String.valueOf(result));
         }

         return result;
      }

      LockMetadata lm;
      boolean isRecursive = false;
      if (LOCK_TYPE.EXCLUSIVE.equals(lockType)) {
         // Per-type maps are created on first use and are never removed, even once empty.
         if (!locks.get().exclusiveLocks.containsKey(type)) {
            locks.get().exclusiveLocks.put(type, new HashMap<>(5));
         }

         // An exclusive entry that already exists for this key is reached only by the thread that
         // owns it (see canLockExclusive), so it counts as a recursive acquisition.
         if ((lm = locks.get().exclusiveLocks.get(type).get(id)) == null) {

            final LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);
            lm = new LockMetadata(lr, expires, bindToThread ? Long.valueOf(Thread.currentThread().getId()) : null, silent);

            locks.get().exclusiveLocks.get(type).put(id, lm);
            locks.get().uuidToLock.put(lr.getUuid(), lm);
         } else {
            // Recursion returns the existing LockResult with its existing UUID, so each unlock by
            // that UUID undoes one acquisition until deleteLock finds the count low enough to
            // remove the entry.
            lm.incRefCount();
            isRecursive = true;

            if (!silent) {
               logInfo("services.locking.inc.ref", lm.getRefCount(), owner == null ? Lang.get("common.na") : owner.getName(), lm.toString());
            }
         }
      } else {
         Map<Long, Set<LockMetadata>> readersMap = locks.get().sharedLocks.get(type);

         if (readersMap == null) {
            locks.get().sharedLocks.put(type, readersMap = new HashMap<>(5));
         }
         if (!readersMap.containsKey(id)) {
            readersMap.put(id, new HashSet<>(5));
         }

         // Every shared acquisition gets its own metadata and UUID, even when the same owner or
         // thread already reads the key.
         final LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);
         lm = new LockMetadata(lr, expires, bindToThread ? Long.valueOf(Thread.currentThread().getId()) : null, silent);
         readersMap.get(id).add(lm);

         locks.get().uuidToLock.put(lr.getUuid(), lm);
      }

      if (!silent) {
         try {
            // Event delivery failures are logged and swallowed, so the lock stays granted even if
            // a listener throws.
            alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectLockedEvent(lm, owner, isRecursive));
         } catch (Throwable t) {
            alerter.error(t);
         }

         logInfo("services.locking.finish", String.valueOf(lm));
      }

      return lm.getLockResult();
   }

   /**
    * Expiry sweep: the current time is read once, then each tenant's UUID index is scanned for
    * locks whose expiry time has passed.
    */
   private void runKillExpired() {
      final DateTime now = DatetimeUtils.getCurrentDatetime();

      synchronized (LOCK) {
         locks.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               // locks.get() inside the closure relies on eachTenantNoException switching the
               // tenant context for each call.
               LockHolder lockHolder = locks.get();
               Map<String, LockMetadata> uuidToLock = lockHolder.uuidToLock;

               Iterator<String> iterator = uuidToLock.keySet().iterator();
               while (iterator.hasNext()) {
                  String lockUuid = iterator.next();
                  LockMetadata lm = uuidToLock.get(lockUuid);

                  // A lock with no expiry time never expires.
                  if (lm.getExpires() != null && now.isAfter(lm.getExpires())) {
                     final LockResult lockResult = lm.getLockResult();
                     logWarn("services.locking.expired", lockResult.getType(), lockResult.getId());

                     // The index entry goes only when deleteLock reports removal; an exclusive
                     // lock kept alive by its reference count stays and is examined again on the
                     // next run, 5 seconds later.
                     if (deleteLock(lm)) {
                        iterator.remove();
                     }
                  }
               }

               return null;
            }
         });
      }
   }

   private void runPeriodicStatisticsDump() {
      // One-element array so the anonymous closure can append to a string shared across tenants.
      final String[] dump = new String[]{""};

      synchronized (LOCK) {
         locks.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
               LockHolder lockHolder = locks.get();

               // Tenants with no locks are skipped, and once the cap is reached, the remaining
               // tenants add nothing.
               if (!lockHolder.uuidToLock.isEmpty() && dump[0].length() < MAX_STATISTICS_LOG_SIZE) {
                  String tid = MultitenancyInfoService.getTenantIdentifier();
                  dump[0] += Lang.get("services.locking.dump.line", tid, lockHolder.uuidToLock.size()) + "\r\n";
                  dump[0] += Lang.get("services.locking.dump.line.uuid") + "\r\n" + new SerializationUtils.PrettyPrintingMap(lockHolder.uuidToLock) + "\r\n";
                  // After each section the length is checked again; on overflow an end marker is
                  // appended and the rest of this tenant's sections are skipped.
                  if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                     dump[0] += Lang.get("services.locking.dump.line.last");
                     return null;
                  }

                  dump[0] += Lang.get("services.locking.dump.line.exclusive") + "\r\n" + new SerializationUtils.PrettyPrintingMap(lockHolder.exclusiveLocks) + "\r\n";
                  if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                     dump[0] += Lang.get("services.locking.dump.line.last");
                     return null;
                  }

                  dump[0] += Lang.get("services.locking.dump.line.shared") + "\r\n" + new SerializationUtils.PrettyPrintingMap(lockHolder.sharedLocks) + "\r\n";
                  if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                     dump[0] += Lang.get("services.locking.dump.line.last");
                     return null;
                  }
               }

               return null;
            }
         });
      }

      // The alert is sent after the monitor is released, so logging a large dump does not hold up
      // locking.
      if (!dump[0].isEmpty()) {
         alerter.info(Lang.get("services.locking.dump") + dump[0]);
      }
   }

   @Override
   public LockResult refresh(String uuid, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, @N Long expires, @N LockRetryPolicy policy) {
      synchronized (LOCK) {
         LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
         // Null is returned, rather than a rejection, when the UUID is unknown or the stored lock
         // differs in type, id, kind, owner or reason.
         if (lm == null || !matchesLock(lm.getLockResult(), type, id, lockType, owner, lockReason)) {
            return null;
         }

         // The stored metadata is refreshed in place; the UUID and the LockResult returned stay
         // the same.
         lm.refresh();

         final LockResult lockResult = lm.getLockResult();
         logInfo("services.locking.refresh", lockResult.getType(), lockResult.getId());

         return lockResult;
      }
   }

   @Override
   public LockResult replaceTimedLock(@N String uuid, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      synchronized (LOCK) {
         LockMetadata lockMetadata = uuid != null ?
            locks.get().uuidToLock.get(uuid) :
            null;

         if (lockMetadata != null) {
            // A UUID that belongs to a different lock is refused, and the rejection names the
            // existing lock's owner and reason.
            if (!matchesLock(lockMetadata.getLockResult(), type, id, lockType, owner, lockReason)) {
               final LockResult existingLock = lockMetadata.getLockResult();
               final BlockingLockInfo blockingLockInfo = new BlockingLockInfo(
                  existingLock.getOwner(),
                  existingLock.getLockReason()
               );

               return LockResult.rejectLock(type, id, lockType, owner, lockReason, blockingLockInfo);
            }

            // A matching lock is converted with convertToSolid and its existing result returned;
            // no new lock is taken.
            return lockMetadata.convertToSolid().getLockResult();
         }
      }

      // A null or unknown uuid falls back to a new thread-bound lock taken with the default
      // retry policy, outside LOCK so that its retry sleeps do not hold the monitor.
      return lock(type, id, lockType, owner, lockReason, null);
   }

   @Override
   public LockResult claimTimedLock(@N String uuid, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      synchronized (LOCK) {
         LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
         // Unknown UUID yields null, which callers can tell apart from a rejection.
         if (lm == null) {
            return null;
         } else if (lm.isClaimed() || !matchesLock(lm.getLockResult(), type, id, lockType, owner, lockReason)) {
            final LockResult existingLock = lm.getLockResult();
            final BlockingLockInfo blockingLockInfo = new BlockingLockInfo(
               existingLock.getOwner(),
               existingLock.getLockReason()
            );

            return LockResult.rejectLock(type, id, lockType, owner, lockReason, blockingLockInfo);
         }

         // The claim is recorded against the current thread id; only that thread can release or
         // complete it, and unlock from other threads is ignored while it lasts.
         lm.claim(Thread.currentThread().getId());
         logInfo("services.locking.claim", lm.getLockResult().getType(), lm.getLockResult().getId());

         return lm.getLockResult();
      }
   }

   @Override
   public void releaseClaim(@N String uuid) {
      synchronized (LOCK) {
         LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
         // A release from any thread other than the claimer, or for an unknown UUID, does nothing.
         if (lm != null && lm.isClaimedBy(Thread.currentThread().getId())) {
            lm.unclaim();
            logInfo("services.locking.claim.released", lm.getLockResult().getType(), lm.getLockResult().getId());
         }
      }
   }

   @Override
   public boolean completeClaim(@N String uuid) {
      synchronized (LOCK) {
         LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;

         if (lm != null && lm.isClaimedBy(Thread.currentThread().getId())) {
            // The claim is dropped before deleteLock so the lock can be removed; true means the
            // claim was completed even if a reference count keeps the lock alive.
            lm.unclaim();
            if (deleteLock(lm)) {
               locks.get().uuidToLock.remove(uuid);
            }
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Type and lock kind are compared by reference, so the caller must pass the same type instance
    * stored in the lock; id and reason use equals.
    */
   private boolean matchesLock(LockResult lockResult, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
      return lockResult != null && 
         lockResult.getType() == type &&
         Objects.equals(lockResult.getId(), id) &&
         lockResult.getLockType() == lockType && 
         Objects.equals(lockResult.getLockReason(), lockReason) &&
         matchesOwner(lockResult.getOwner(), owner);
   }

   private boolean matchesOwner(@N LockOwner actualOwner, @N LockOwner expectedOwner) {
      // Two null owners match; a single null owner does not.
      if (actualOwner == expectedOwner) {
         return true;
      } else if (actualOwner == null || expectedOwner == null) {
         return false;
      }

      // Owners match on name, owner vid and user id, not on object identity.
      return Objects.equals(actualOwner.getName(), expectedOwner.getName()) &&
         Objects.equals(actualOwner.getOwnerVid(), expectedOwner.getOwnerVid()) &&
         Objects.equals(actualOwner.getUserId(), expectedOwner.getUserId());
   }

   @Override
   public void unlock(LockResult lock) {
      if (lock != null) {
         unlock(lock.getUuid());
      }
   }

   @Override
   public void unlock(LockContainer lockContainer) {
      if (lockContainer != null) {
         try {
            unlock(lockContainer.getLocks());
         } finally {
            // Runs in finally so the after-unlock hooks fire even if releasing a lock throws.
            lockContainer.runAfterUnlockHooks();
         }
      }
   }

   @Override
   public void unlock(Collection<LockResult> lockList) {
      if (lockList == null || lockList.isEmpty()) {
         return;
      }

      synchronized (LOCK) {
         // Holding the monitor across the whole collection means no other thread sees it half
         // released; this::unlock resolves to the LockResult overload.
         lockList.forEach(this::unlock);
      }
   }

   @Override
   public void unlockByUuid(Collection<String> lockUuidList) {
      if (lockUuidList == null || lockUuidList.isEmpty()) {
         return;
      }

      synchronized (LOCK) {
         // Each element goes through unlock(String), so null or empty UUIDs are skipped one by
         // one.
         lockUuidList.forEach(this::unlock);
      }
   }

   @Override
   public void unlock(String uuid) {
      if (uuid == null || uuid.isEmpty()) {
         return;
      }

      synchronized (LOCK) {
         LockMetadata lm = locks.get().uuidToLock.get(uuid);
         if (lm != null) {
            // A lock claimed by another thread survives unlock, and the request is only logged;
            // unclaimed locks, or those claimed by the caller, are deleted.
            if (lm.isClaimed() && !lm.isClaimedBy(Thread.currentThread().getId())) {
               final LockResult claimedLock = lm.getLockResult();
               logInfo("services.locking.claim.unlock.ignored", claimedLock.getType(), claimedLock.getId());
               return;
            }

            // The UUID index entry is kept while deleteLock reports that the reference count still
            // holds the exclusive lock, so the same UUID can be unlocked again.
            if (deleteLock(lm)) {
               locks.get().uuidToLock.remove(uuid);
            }
         }
      }
   }

   @Override
   public boolean isLocked(String uuid, HasTypeId type, Long id) {
      if (uuid == null || uuid.isEmpty()) {
         return false;
      }

      synchronized (LOCK) {
         LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
         if (lm != null) {
            LockResult lockResult = lm.getLockResult();
            // Stored lock ids are never null because doLocking rejects null ids; the type must be
            // the same instance.
            return lockResult.getId().equals(id) && lockResult.getType() == type;
         }

         return false;
      }
   }

   /**
    * Lowers the reference count and removes the lock from the exclusive or shared map, returning
    * true only if it was removed; the caller must hold the monitor and removes the UUID index
    * entry itself.
    */
   private boolean deleteLock(LockMetadata lm) {
      if (!lm.isSilent()) {
         logInfo("services.locking.delete.start", String.valueOf(lm));
      }

      final LockResult lockResult = lm.getLockResult();
      boolean wasDeleted = false;

      lm.decRefCount();
      // Writer locks are the exclusive ones; the entry stays until canBeDestroyed agrees after the
      // decrement.
      if (lockResult.isWriterLock()) {
         if (lm.canBeDestroyed()) {
            locks.get().exclusiveLocks.get(lockResult.getType()).remove(lockResult.getId());
            wasDeleted = true;
         } else if (!lm.isSilent()) {
            logInfo("services.locking.dec.ref", lm.getRefCount(), lm.toString());
         }
      } else {
         Map<Long, Set<LockMetadata>> ssMap = locks.get().sharedLocks.get(lockResult.getType());
         Set<LockMetadata> lockMetadataSet = ssMap.get(lockResult.getId());
         // A shared lock is removed by its own metadata, so other readers of the same key are
         // untouched; an empty reader set is dropped so isLockedShared turns false.
         if (lockMetadataSet.remove(lm)) {
            wasDeleted = true;
         }
         if (lockMetadataSet.isEmpty()) {
            ssMap.remove(lockResult.getId());
         }
      }

      if (!lm.isSilent()) {
         try {
            alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectUnlockedEvent(lm, wasDeleted));
         } catch (Throwable t) {
            alerter.error(t);
         }

         logInfo("services.locking.delete.finish", wasDeleted, String.valueOf(lm));
      }

      return wasDeleted;
   }

   /**
    * Logging failures are reported through alerter.error and never propagate, so a broken log
    * cannot interrupt locking or unlocking.
    */
   private void logInfo(String pattern, Object... arguments) {
      try {
         alerter.l7info(pattern, arguments);
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   private void logWarn(String pattern, Object... arguments) {
      try {
         alerter.l7warn(pattern, arguments);
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   /**
    * One tenant's lock tables, read and written only under the monitor.
    */
   private class LockHolder {
      /**
       * Type to id to the single exclusive lock on that key.
       */
      private final Map<HasTypeId, Map<Long, LockMetadata>> exclusiveLocks = new HashMap<>(20);
      /**
       * Type to id to the set of shared locks currently reading that key.
       */
      private final Map<HasTypeId, Map<Long, Set<LockMetadata>>> sharedLocks = new HashMap<>(20);

      /**
       * UUID index over every live lock in both maps, used by unlock, refresh, claims and the
       * expiry sweep; a recursive exclusive lock has one entry.
       */
      private final Map<String, LockMetadata> uuidToLock = new HashMap<>(20);
   }

   @Override
   public LockResult getLockedResult(Identifiable object) {
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
      return this.getLockedResult(typeInfo.getType(), object.getId());
   }

   @Override
   public LockResult getLockedResult(HasTypeId type, Long id) {
      synchronized (LOCK) {
         boolean isLockShared = isLockedShared(type, id);
         boolean isLockExclusive = isLockedExclusive(type, id);

         LockResult lockResult = null;
         // The exclusive lock is returned when present; otherwise one shared lock is picked from
         // the HashSet, with no defined order.
         if (isLockExclusive) {
            lockResult = locks.get().exclusiveLocks.get(type).get(id).getLockResult();
         } else if (isLockShared) {
            Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
            lockResult = lockMetadataSet.stream()
                                        .map(LockMetadata::getLockResult)
                                        .findFirst()
                                        .orElse(null);
         }

         return lockResult;
      }
   }
}
