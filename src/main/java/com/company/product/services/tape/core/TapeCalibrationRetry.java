package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import java.util.function.Predicate;

import org.joda.time.DateTime;

/**
 * Retries an operation (a specific media operation as well as an {@code init} call) while the media
 * server device is still under calibration, polling at a configured interval within a configured time
 * window.
 *
 * <p>A library calibration leaves the media device in calibration state and fails every subsequent
 * operation with {@link TapeConstants.REASON#TAPE_UNDER_CALIBRATION} until the calibration has
 * finished. During the time window the operation is therefore retried instead of failing right away.
 *
 * <p>All calibration related time values are interpreted and reported in seconds, while the internal
 * polling sleep uses milliseconds.
 */
public final class TapeCalibrationRetry
{
 private TapeCalibrationRetry()
 {
 }

 /**
  * Same as {@link #runWithCalibrationRetry(InitInvoker, StopListener, int, int, Runnable, Sleeper)}.
  */
 public static void initWithCalibrationRetry(final InitInvoker init, final StopListener stopListener, final int calibrationTimeoutSec, final int pollingSec, final Runnable onCalibrating, final Sleeper sleeper) throws TapeException
 {
  runWithCalibrationRetry(init, stopListener, calibrationTimeoutSec, pollingSec, onCalibrating, sleeper);
 }

 /**
  * Runs the given {@code init} invoker, and if it fails with
  * {@link TapeConstants.REASON#TAPE_UNDER_CALIBRATION} retries it after a configured polling sleep
  * within a configured time window.
  *
  * <p>The retry happens only while recovery is possible - i.e. the configured timeout has not been
  * elapsed and the stop listener reports the job / thread was not cancelled. Any other failure reason
  * is propagated immediately.
  *
  * @param init                the init invoker
  * @param stopListener        the thread stop listener; may be {@code null} (then the stop check above is skipped)
  * @param calibrationTimeoutSec seconds to wait for calibration being finished before giving up
  * @param pollingSec          seconds between two retries
  * @param onCalibrating       the callback invoked when the drive is detected as under calibration and is about to be polled; may be {@code null}
  * @param sleeper             the sleeper used for polling
  * @throws TapeException the init failure (immediately for other failure reasons or once the configured timeout has been elapsed)
  */
 public static void runWithCalibrationRetry(final InitInvoker init, final StopListener stopListener, final int calibrationTimeoutSec, final int pollingSec, final Runnable onCalibrating, final Sleeper sleeper) throws TapeException
 {
  // Adapts the void init call to a result-returning operation; the result is always null.
  executeWithCalibrationRetry(() ->
  {
   init.invoke();
   return null;
  }, stopListener, calibrationTimeoutSec, pollingSec, onCalibrating, sleeper);
 }

 /**
  * Runs the given {@code operation} while the media server device is still under calibration polling at
  * a configured interval within a configured time window.
  *
  * <p>The retry happens only while recovery is possible - i.e. the configured timeout has not been
  * elapsed and the stop listener reports the job / thread was not cancelled. Any other failure reason
  * is propagated immediately.
  *
  * @param operation           the operation
  * @param stopListener        the thread stop listener; may be {@code null} (then the stop check above is skipped)
  * @param calibrationTimeoutSec seconds to wait for calibration being finished before giving up
  * @param pollingSec          seconds between two retries
  * @param onCalibrating       the callback invoked when the drive is detected as under calibration and is about to be polled; may be {@code null}
  * @param sleeper             the sleeper used for polling
  * @return the operation result
  * @throws TapeException the operation failure (immediately for other failure reasons or once the configured timeout has been elapsed)
  */
 public static <T> T executeWithCalibrationRetry(final ResultInvoker<T> operation, final StopListener stopListener, final int calibrationTimeoutSec, final int pollingSec, final Runnable onCalibrating, final Sleeper sleeper) throws TapeException
 {
  // The deadline is fixed once before the first attempt. A timeout <= 0 makes the first
  // calibration failure throw without any retry. Example: 300 s timeout with 10 s polling gives at
  // most about 30 retries.
  return retryWhileCalibrating(operation, stopListener, DatetimeUtils.getCurrentDatetime().plusSeconds(calibrationTimeoutSec), pollingSec, onCalibrating, sleeper);
 }

 /**
  * Runs the whole pre-operation readiness sequence under a single shared deadline:
  *
  * <ol>
  *  <li>wait for the drive to leave the calibration state (polling while calibrating within the configured window), then</li>
  *  <li>re-read the drive identity whenever {@code needsIdentityRetry} reports an absent identity, re-entering the calibration wait before every
  *      retry; the reads are bounded by {@code maxIdentityReads}</li>
  * </ol>
  *
  * <p>Both steps share the same configured deadline ({@code calibrationTimeoutSec}) so a persistently calibrating drive cannot stall a single operation beyond it.
  *
  * <p>The loop stops once {@code maxIdentityReads} results were obtained, the stop listener was cancelled, the
  * configured deadline was elapsed or the identity is present again. A non-calibration failure reason is propagated immediately.
  *
  * @param operation           the operation
  * @param needsIdentityRetry  the predicate deciding whether the read result carries an absent identity (triggers a re-read); may be {@code null}
  * @param stopListener        the thread stop listener; may be {@code null} (then the stop check is skipped)
  * @param calibrationTimeoutSec seconds shared deadline for both the calibration wait and the identity re-read retries
  * @param pollingSec          seconds between two retries
  * @param maxIdentityReads    total number of identity reads; a value {@code <= 1} disables the identity re-read
  * @param onCalibrating       the callback invoked when the drive is detected as under calibration and is about to be polled; may be {@code null}
  * @param onIdentityRetry     the callback invoked before every identity re-read retry; may be {@code null}
  * @param sleeper             the sleeper used for polling
  * @return the (eventually refreshed) operation result
  * @throws TapeException the operation failure (immediately for other failure reasons or once the configured timeout has been elapsed)
  */
 public static <T> T executeWithReadinessRetry(final ResultInvoker<T> operation, final Predicate<T> needsIdentityRetry, final StopListener stopListener, final int calibrationTimeoutSec, final int pollingSec, final int maxIdentityReads, final Runnable onCalibrating, final Runnable onIdentityRetry, final Sleeper sleeper) throws TapeException
 {
  // One deadline for the first read and every re-read, so all calibration waits together stay
  // within calibrationTimeoutSec.
  final DateTime endDate = DatetimeUtils.getCurrentDatetime().plusSeconds(calibrationTimeoutSec);

  // Step 1: first read, waiting for the drive to leave the calibration state
  T result = retryWhileCalibrating(operation, stopListener, endDate, pollingSec, onCalibrating, sleeper);

  // Step 2: re-read the identity (bounded) without losing the calibration protection
  for (int readCount = 1; readCount < maxIdentityReads; readCount++)
  {
   // The first read already counts as read 1. Example: maxIdentityReads 3 allows at most two
   // re-reads; a value <= 1 skips the loop. A null predicate never asks for a re-read.
   if (null == needsIdentityRetry || !needsIdentityRetry.test(result))
    return result;

   // Stop once the job was cancelled or the shared deadline has passed
   if ((null != stopListener && stopListener.isStopped()) || !DatetimeUtils.getCurrentDatetime().isBefore(endDate))
    return result;

   if (null != onIdentityRetry)
    onIdentityRetry.run();

   try
   {
    // Cast to long before multiplying so a large pollingSec cannot overflow int. Example: 5 s
    // becomes 5000 ms.
    sleeper.sleep(((long) pollingSec) * 1000L);
   }
   catch (InterruptedException e)
   {
    // Restores the interrupt flag for the caller and returns the last result, since a usable one
    // already exists.
    Thread.currentThread().interrupt();
    return result;
   }

   // Checked again after the sleep so a job cancelled meanwhile does not cost another read.
   if ((null != stopListener && stopListener.isStopped()) || !DatetimeUtils.getCurrentDatetime().isBefore(endDate))
    return result;

   // Re-read under the shared deadline, waiting again while the drive is calibrating
   result = retryWhileCalibrating(operation, stopListener, endDate, pollingSec, onCalibrating, sleeper);
  }

  return result;
 }

 private static <T> T retryWhileCalibrating(final ResultInvoker<T> operation, final StopListener stopListener, final DateTime endDate, final int pollingSec, final Runnable onCalibrating, final Sleeper sleeper) throws TapeException
 {
  // The loop ends only by returning a result or by throwing.
  while (true)
  {
   try
   {
    return operation.invoke();
   }
   catch (final TapeException te)
   {
    // The stop state is read before the sleep; a stop that arrives during the sleep is picked up
    // by the check after it.
    final boolean stopped = (null != stopListener && stopListener.isStopped());
    final boolean underCalibration = (TapeConstants.REASON.TAPE_UNDER_CALIBRATION == te.getReason());
    // Retry only on calibration failures while not stopped and before the deadline
    if (!underCalibration || stopped || !DatetimeUtils.getCurrentDatetime().isBefore(endDate))
     throw te;

    // Runs once per retried calibration failure, right before each sleep.
    if (null != onCalibrating)
     onCalibrating.run();

    try
    {
     // Long arithmetic here too, to avoid int overflow.
     sleeper.sleep(((long) pollingSec) * 1000L);
    }
    catch (InterruptedException e)
    {
     Thread.currentThread().interrupt();
     // The calibration failure is thrown instead of the InterruptedException so callers only deal
     // with TapeException; the interrupt flag stays set.
     throw te;
    }

    // Re-checked after sleeping so no new attempt starts after a stop or past the deadline; the
    // last calibration failure is thrown.
    if (stopped || (null != stopListener && stopListener.isStopped()) || !DatetimeUtils.getCurrentDatetime().isBefore(endDate))
     throw te;
   }
  }
 }

 @FunctionalInterface
 public interface InitInvoker
  {
   void invoke() throws TapeException;
  }

 @FunctionalInterface
 public interface ResultInvoker<T>
  {
   T invoke() throws TapeException;
  }

 @FunctionalInterface
 public interface Sleeper
  {
   void sleep(long millis) throws InterruptedException;
  }
}
