package com.company.product.services.tape.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spawns background holders for jobs that ended while their drive may still be busy.
 *
 * <p>The job finishes and this service takes over: it keeps the exclusive drive lock (plus the other
 * given locks) and probes the drive repeatedly. The locks are released once a probe no longer reports
 * the drive as reserved, or when the time limit elapses.
 *
 * <p>Only a single holder per drive key (tenant and drive) is allowed. The maximum hold time is given
 * by the caller, see {@link #maxHoldMillis(long)}.
 */
@Service
public class TapeDriveReleaseService
{
 /**
  * Maximum time a single probe may run and be waited for.
  */
 public static final long PROBE_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(10);
 /**
  * Upper bound on the hold time when no tape wait time is set ("unlimited"), so it still cannot live forever.
  */
 static final long WAIT_OFF_MAX_HOLD_MILLIS = TimeUnit.HOURS.toMillis(24);
 /**
  * Interval between two repeated idle probes while a holder is waiting for the drive.
  */
 static final long PROBE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(2);
 /**
  * Granularity of a single wait for a running probe, so a stop is noticed in time.
  */
 private static final long WAIT_SLICE_MILLIS = 1000L;

 @Autowired
 @Qualifier("AlerterJobs")
 private Alerter alerter;

 @Autowired
 private LockService lockService;

 @Autowired
 private RunAsService runAsService;

 private final ExecutorService holderExecutor;
 private final ExecutorService probeExecutor;
 private final LongSupplier clock;
 private final Sleeper sleeper;
 private final ProbeWaiter probeWaiter;
 private final long probeWaitMillis;
 private final long probeIntervalMillis;
 // Running probe per drive key, shared by concurrent callers
 private final ConcurrentMap<String, ProbeTask> probes = new ConcurrentHashMap<>();
 private final ConcurrentMap<String, DriveHold> holds = new ConcurrentHashMap<>();
 private final AtomicLong probeSequence = new AtomicLong();
 private volatile boolean shuttingDown;

 public TapeDriveReleaseService()
 {
  // Daemon threads keep pool threads from blocking JVM exit. Cached pools grow with the number of
  // concurrent holders and probes.
  this(Executors.newCachedThreadPool(daemonThreads("tape-drive-hold")), Executors.newCachedThreadPool(daemonThreads("tape-drive-probe")), System::currentTimeMillis, Thread::sleep, PROBE_WAIT_MILLIS, PROBE_INTERVAL_MILLIS);
 }

 /**
  * Constructor allowing to inject the executors, clock, sleeper, probe timeout and polling interval.
  */
 TapeDriveReleaseService(final ExecutorService holderExecutor, final ExecutorService probeExecutor, final LongSupplier clock, final Sleeper sleeper, final long probeWaitMillis, final long probeIntervalMillis)
 {
  // The default waiter is a timed Future.get; the waiter is injectable so timeout paths can be
  // driven directly.
  this(holderExecutor, probeExecutor, clock, sleeper, (future, waitMillis) -> future.get(waitMillis, TimeUnit.MILLISECONDS), probeWaitMillis, probeIntervalMillis);
 }

 TapeDriveReleaseService(final ExecutorService holderExecutor, final ExecutorService probeExecutor, final LongSupplier clock, final Sleeper sleeper, final ProbeWaiter probeWaiter, final long probeWaitMillis, final long probeIntervalMillis)
 {
  this.holderExecutor = holderExecutor;
  this.probeExecutor = probeExecutor;
  this.clock = clock;
  this.sleeper = sleeper;
  this.probeWaiter = probeWaiter;
  this.probeWaitMillis = probeWaitMillis;
  this.probeIntervalMillis = probeIntervalMillis;
 }

 /**
  * Injection of the service collaborators that are otherwise autowired.
  */
 void setDependencies(final Alerter alerter, final LockService lockService, final RunAsService runAsService)
 {
  this.alerter = alerter;
  this.lockService = lockService;
  this.runAsService = runAsService;
 }

 /**
  * @return the single-holder key of the drive within one tenant
  */
 public static String keyOf(final AccountInfo account, final String driveVid)
 {
  // Example: tenant "t1" and drive "V7" give "t1|V7". All accounts of one tenant share the key.
  return account.getTenantIdentifier() + "|" + driveVid;
 }

 /**
  * Tries to take over the given hold with its active exclusive locks, so the current job can end.
  *
  * @return {@code true} when the hold was registered and the background holder was spawned;
  * {@code false} when another holder already keeps the same drive, or the service is shutting down
  * (the caller should then simply not take over and let the locks be released normally).
  */
 public boolean holdUntilIdle(final DriveHold hold)
 {
  // Fast exit. A shutdown after this check still surfaces as RejectedExecutionException below.
  if (shuttingDown)
   return false;

  // Array holder so the compute lambda can report the live hold. compute is atomic per key, so two
  // callers cannot both register.
  final DriveHold[] liveHold = { null };
  holds.compute(hold.getKey(), (final String key, final DriveHold current) ->
   {
    // An entry whose drive lock no longer exists is replaced, so a stale hold never blocks a new
    // one.
    if ((current != null) && isStillHeld(current))
    {
     liveHold[0] = current;
     return current;
    }
    return hold;
   });
  if (liveHold[0] != null)
  {
   alerter.l7warn("services.tape.job.drive.release.duplicate", new Object[] { hold.getDescription() });
   return false;
  }

  // Set before the holder starts; holdLoop measures the hold's deadline from this moment.
  hold.setStartMillis(clock.getAsLong());
  try
  {
   holderExecutor.execute(() -> runHolder(hold));
  }
  catch (final RejectedExecutionException e)
  {
   // Service is shutting down - the caller must release what it owns, otherwise the locks leak
   holds.remove(hold.getKey(), hold);
   return false;
  }
  alerter.l7info("services.tape.job.drive.release.held", new Object[] { hold.getDescription() });
  return true;
 }

 public DriveProbe probeAndWait(final String key, final DriveProbeTarget target, final AccountInfo account, final long deadlineMillis, final BooleanSupplier stopped)
 {
  // Probes with a higher sequence were started after this call
  final long callSequence = probeSequence.get();
  while (true)
  {
   if (isStopped(stopped))
    return null;
   // Past the deadline no new probe starts; TIMEOUT keeps the drive reserved.
   if (clock.getAsLong() >= deadlineMillis)
    return DriveProbe.TIMEOUT;

   final ProbeTask task = getOrStartProbe(key, target, account);
   // Only an idle or unknown answer from a probe already running at call time is re-probed.
   // Example: callSequence 7 and task 7 lead to another round that gets task 8 or later. A
   // reserved answer is returned at once.
   final DriveProbe probe = awaitProbe(task, deadlineMillis, stopped);
   // A stop or an answer that keeps the drive reserved ends the wait
   if ((probe == null) || probe.keepsDriveReserved())
    return probe;
   // A probe started after this call is trusted
   if (task.getSequence() > callSequence)
    return probe;
   // The probe was already running at this call, so its answer may be stale - probe again
  }
 }

 @PreDestroy
 public void shutdown()
 {
  shuttingDown = true;
  // shutdownNow interrupts running holders and probes; holdLoop returns on interrupt.
  holderExecutor.shutdownNow();
  probeExecutor.shutdownNow();
 }

 private DriveProbe awaitProbe(final Future<DriveProbe> future, final long deadlineMillis, final BooleanSupplier stopped)
 {
  // Waits until whichever comes first: the caller's deadline or probeWaitMillis from now. Example:
  // a deadline 30 s away with a 10 min probe wait means 30 s.
  final long deadline = Math.min(deadlineMillis, clock.getAsLong() + probeWaitMillis);
  while (true)
  {
   final long remaining = deadline - clock.getAsLong();
   if (remaining <= 0)
    return (isStopped(stopped) ? null : DriveProbe.TIMEOUT);

   DriveProbe probe;
   try
   {
    // Waiting is sliced so a stop of one caller is seen early while the shared probe keeps running for the other callers
    probe = probeWaiter.get(future, Math.min(WAIT_SLICE_MILLIS, remaining));
   }
   catch (final TimeoutException e)
   {
    if (isStopped(stopped))
     return null;
    // A slice timeout only means the probe has not finished yet; keep waiting.
    continue;
   }
   catch (final InterruptedException e)
   {
    Thread.currentThread().interrupt();
    // Treated like a stop: null makes the holder leave.
    return null;
   }
   catch (final ExecutionException | CancellationException e)
   {
    // A failed or cancelled probe could not be classified
    probe = DriveProbe.UNKNOWN;
   }
   // A probe finished at (or after) its deadline reports timeout
   if (isStopped(stopped))
    return null;
   // An answer arriving at or after the deadline is reported as TIMEOUT, which keeps the drive
   // reserved.
   return (clock.getAsLong() >= deadline ? DriveProbe.TIMEOUT : probe);
  }
 }

 private static boolean isStopped(final BooleanSupplier stopped)
 {
  return ((stopped != null) && stopped.getAsBoolean());
 }

 private ProbeTask getOrStartProbe(final String key, final DriveProbeTarget target, final AccountInfo account)
 {
  final ProbeTask task = new ProbeTask(key, target, account);
  // A task that is done but not yet removed by done() is replaced, so a finished answer is never
  // handed out as running.
  final ProbeTask winner = probes.compute(key, (final String k, final ProbeTask current) -> ((current != null) && !current.isDone()) ? current : task);
  if (winner == task)
  {
   try
   {
    probeExecutor.execute(task);
   }
   catch (final RejectedExecutionException e)
   {
    // The service is shutting down - roll back the map entry and cancel the unstarted task
    probes.remove(key, task);
    // Cancelling completes the future, so callers given this task get a CancellationException,
    // which awaitProbe maps to UNKNOWN.
    task.cancel(false);
   }
  }
  return winner;
 }

 private DriveProbe runProbe(final DriveProbeTarget target, final AccountInfo account)
 {
  // The probe deadline counts from when the task actually runs; the stop check handed to the drive
  // call turns true once it passes.
  final long deadline = clock.getAsLong() + probeWaitMillis;
  // Stays UNKNOWN if the assignment inside the run-as call is never reached.
  final DriveProbe[] result = { DriveProbe.UNKNOWN };
  runAsService.runAsNoException(() -> result[0] = target.probe(() -> (clock.getAsLong() >= deadline)), account);
  return result[0];
 }

 /**
  * @return maximum time the hold may keep waiting for the drive to idle: the tape-wait-time when set,
  * otherwise {@link #WAIT_OFF_MAX_HOLD_MILLIS} so even "unlimited" cannot let a holder live forever
  */
 public static long maxHoldMillis(final long tapeWaitTimeMillis)
 {
  // Example: 0 or negative gives 24 h; 600000 gives 10 minutes.
  return (tapeWaitTimeMillis > 0) ? tapeWaitTimeMillis : WAIT_OFF_MAX_HOLD_MILLIS;
 }

 private void runHolder(final DriveHold hold)
 {
  try
  {
   runAsService.runAsNoException(() ->
    {
     try
     {
      holdLoop(hold);
     }
     // On an unexpected failure release the locks so they cannot leak
     catch (final RuntimeException | Error e)
     {
      alerter.error(e);
      // Release is idempotent
      hold.release(lockService, alerter);
     }
    }, hold.getAccount());
  }
  finally
  {
   // Runs on every exit path; the conditional remove leaves a newer hold for the same key
   // untouched.
   holds.remove(hold.getKey(), hold);
  }
 }

 private void holdLoop(final DriveHold hold)
 {
  while (!shuttingDown)
  {
   // Checked each round, so a lock released through another path ends the holder.
   if (!isStillHeld(hold))
   {
    // Released by other path - nothing to do
    alerter.l7info("services.tape.job.drive.release.lock.gone", new Object[] { hold.getDescription() });
    return;
   }

   final long deadline = hold.getStartMillis() + hold.getMaxWaitMillis();
   final DriveProbe probe = probeAndWait(hold.getKey(), hold.getTarget(), hold.getAccount(), deadline, () -> shuttingDown);
   if (probe == null)
   {
    // Stopped or interrupted while waiting - release the locks and leave
    hold.release(lockService, alerter);
    return;
   }
   final long elapsedSec = TimeUnit.MILLISECONDS.toSeconds(clock.getAsLong() - hold.getStartMillis());
   // UNKNOWN also releases, the same as IDLE.
   if (!probe.keepsDriveReserved())
   {
    // Drive is idle now or could not be classified - release the locks
    hold.release(lockService, alerter);
    alerter.l7info("services.tape.job.drive.release.released", new Object[] { hold.getDescription(), probe, elapsedSec });
    return;
   }

   // Example: 10 min limit, 2 min interval, 30 s left. The holder sleeps 30 s; the next
   // probeAndWait returns TIMEOUT at once and the hold gives up.
   final long remaining = deadline - clock.getAsLong();
   if (remaining <= 0)
   {
    // Time limit elapsed - give up the drive so blocked jobs can get through
    hold.release(lockService, alerter);
    alerter.l7warn("services.tape.job.drive.release.gave.up", new Object[] { hold.getDescription(), elapsedSec });
    return;
   }

   try
   {
    sleeper.sleep(Math.min(probeIntervalMillis, remaining));
   }
   catch (final InterruptedException e)
   {
    Thread.currentThread().interrupt();
    hold.release(lockService, alerter);
    return;
   }
  }
  // Shutting down - release the locks so they cannot leak
  hold.release(lockService, alerter);
 }

 private boolean isStillHeld(final DriveHold hold)
 {
  final LockResult driveLock = hold.getDriveLock();
  // "Held" means the drive lock still exists in the lock service under its uuid, type and id.
  return lockService.isLocked(driveLock.getUuid(), driveLock.getType(), driveLock.getId());
 }

 private static ThreadFactory daemonThreads(final String prefix)
 {
  final AtomicInteger count = new AtomicInteger();
  return (final Runnable runnable) ->
  {
   final Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
   thread.setDaemon(true);
   return thread;
  };
 }

 /**
  * A running probe shared by all concurrent callers of one drive.
  */
 private final class ProbeTask extends FutureTask<DriveProbe>
 {
  private final String key;
  /**
   * Assigned at construction, including tasks that lose the compute race; their numbers are simply
   * skipped.
   */
  private final long sequence = probeSequence.incrementAndGet();

  ProbeTask(final String key, final DriveProbeTarget target, final AccountInfo account)
  {
   super(() -> runProbe(target, account));
   this.key = key;
  }

  /**
   * @return registration order of this task
  */
  long getSequence()
  {
   return sequence;
  }

  /**
   * Removes the finished task from the running probes.
   */
  @Override
  protected void done()
  {
   // Runs on normal completion, failure and cancel. The conditional remove leaves a newer task for
   // the key in place.
   probes.remove(key, this);
  }
 }

 @FunctionalInterface
 interface Sleeper
 {
  void sleep(long millis) throws InterruptedException;
 }

 @FunctionalInterface
 interface ProbeWaiter
 {
  DriveProbe get(Future<DriveProbe> future, long millis) throws InterruptedException, ExecutionException, TimeoutException;
 }

 /**
  * The exclusively locked drive taken over from the current job and the locks to release once a new job can start on the drive.
  */
 public static final class DriveHold
 {
  private final String key;
  private final String description;
  private final AccountInfo account;
  private final DriveProbeTarget target;
  private final LockResult driveLock;
  private final List<LockResult> locks;
  private final long maxWaitMillis;
  private final AtomicBoolean released = new AtomicBoolean();
  private volatile long startMillis;

  public DriveHold(final String key, final String description, final AccountInfo account, final DriveProbeTarget target, final LockResult driveLock, final List<LockResult> locks, final long maxWaitMillis)
  {
   this.key = key;
   this.description = description;
   this.account = account;
   this.target = target;
   this.driveLock = driveLock;
   // Copied, so later changes to the caller's list do not affect which locks are released.
   this.locks = Collections.unmodifiableList(new ArrayList<>(locks));
   this.maxWaitMillis = maxWaitMillis;
  }

  public String getKey()
  {
   return key;
  }

  public String getDescription()
  {
   return description;
  }

  public AccountInfo getAccount()
  {
   return account;
  }

  public DriveProbeTarget getTarget()
  {
   return target;
  }

  public LockResult getDriveLock()
  {
   return driveLock;
  }

  public List<LockResult> getLocks()
  {
   return locks;
  }

  public long getMaxWaitMillis()
  {
   return maxWaitMillis;
  }

  long getStartMillis()
  {
   return startMillis;
  }

  void setStartMillis(final long startMillis)
  {
   this.startMillis = startMillis;
  }

  void release(final LockService lockService, final Alerter alerter)
  {
   // Idempotent: the locks are released only once
   if (!released.compareAndSet(false, true))
    return;
   for (final LockResult lock : locks)
   {
    try
    {
     lockService.unlock(lock);
    }
    catch (final Throwable t)
    {
     // Report the failure and go on with the remaining locks
     alerter.error(t);
     alerter.l7info("services.tape.job.drive.release.holder.unlock.failed", new Object[] { lock.getUuid(), lock.getType(), lock.getId(), description });
    }
   }
  }
 }
}
