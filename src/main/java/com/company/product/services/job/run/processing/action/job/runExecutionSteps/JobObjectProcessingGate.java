package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Limits how many job-object processing units run at once: a fair semaphore whose permit is tracked per runner. Runners marked
 * {@link JoRunnerInfo#isObjectGateExempt() exempt} or already holding a permit pass without acquiring one.
 */
class JobObjectProcessingGate {
 //upper bound of a single wait segment, so stop conditions are re-checked at least this often
 private static final long POLL_TIMEOUT = 1_000; //ms

 private final Semaphore semaphore;
 private final int size;

 JobObjectProcessingGate(int size) {
  this.size = size;
  // A fair semaphore serves waiters FIFO. With size 0, every non-exempt acquire waits until stop,
  // timeout or interrupt.
  semaphore = new Semaphore(size, true);
 }

 int getSize() {
  return size;
 }

 /**
  * Acquires the permit for the runner, blocking until a permit is free: returns {@code false} when {@code stopped} reports a stop or
  * the thread got interrupted; then no permit is held. The waiters are served FIFO.
  */
 boolean acquire(JoRunnerInfo runner, BooleanSupplier stopped, Runnable waitReporter) {
  return doAcquire(runner, stopped, waitReporter, Long.MAX_VALUE);
 }

 /**
  * Like {@link #acquire}, but also gives up with {@code false} once the timeout (ms) elapses.
  */
 boolean tryAcquire(JoRunnerInfo runner, BooleanSupplier stopped, Runnable waitReporter, long timeout) {
  return doAcquire(runner, stopped, waitReporter, timeout);
 }

 /**
  * Acquires the permit without looking at stop conditions; returns {@code false} only when the thread got interrupted.
  */
 boolean acquireIgnoringStop(JoRunnerInfo runner) {
  // This blocks without bound. Only an interrupt ends the wait.
  if (runner == null || runner.isObjectGateExempt() || runner.isObjectGatePermitHeld())
   return true;
  try {
   semaphore.acquire();
   runner.setObjectGatePermitHeld(true);
   return true;
  } catch (InterruptedException e) {
   Thread.currentThread().interrupt();
   return false;
  }
 }

 /**
  * Releases the permit when held. Returns {@code true} when a permit actually got released.
  */
 boolean release(JoRunnerInfo runner) {
  if (runner == null || !runner.isObjectGatePermitHeld())
   return false;
  // The flag is cleared before the release, so a second release call finds no permit and returns
  // false.
  runner.setObjectGatePermitHeld(false);
  semaphore.release();
  return true;
 }

 private boolean doAcquire(JoRunnerInfo runner, BooleanSupplier stopped, Runnable waitReporter, long timeout) {
  if (runner == null || runner.isObjectGateExempt() || runner.isObjectGatePermitHeld())
   return true;
  // A runner already stopped never takes a permit.
  if (stopped.getAsBoolean())
   return false;
  boolean acquired;
  try {
   // The timed form with 0 respects fairness, unlike the untimed tryAcquire(). The waitReporter
   // therefore runs only when the runner really has to queue.
   acquired = semaphore.tryAcquire(0, TimeUnit.MILLISECONDS);
  } catch (InterruptedException e) {
   Thread.currentThread().interrupt();
   return false;
  }
  if (!acquired) {
   if (waitReporter != null)
    waitReporter.run();
   long deadline = System.currentTimeMillis() + timeout;
   deadline = deadline < 0 ? Long.MAX_VALUE : deadline; //wrapped around - an effectively infinite timeout
   try {
    while (!acquired) {
     if (stopped.getAsBoolean())
      return false;
     long remaining = deadline - System.currentTimeMillis();
     if (remaining <= 0)
      return false;
     // The wait is split into segments of at most POLL_TIMEOUT. For example, a timeout of 2500 ms
     // waits 1000, 1000 and then 500.
     acquired = semaphore.tryAcquire(Math.min(POLL_TIMEOUT, remaining), TimeUnit.MILLISECONDS);
    }
   } catch (InterruptedException e) {
    Thread.currentThread().interrupt();
    return false;
   }
  }
  //a stop may have come while the permit was granted - hand the permit back
  if (stopped.getAsBoolean()) {
   semaphore.release();
   return false;
  }
  runner.setObjectGatePermitHeld(true);
  return true;
 }
}
