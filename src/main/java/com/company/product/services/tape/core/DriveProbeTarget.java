package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Probe descriptor for a drive. Carries a short human readable description (for logs) and an invoker
 * that performs the probe call on a drive; every failure is classified.
 */
public final class DriveProbeTarget
{
 private final String description;
 private final Invoker invoker;

 public DriveProbeTarget(String description, Invoker invoker)
 {
  this.description = description;
  this.invoker = invoker;
 }

 public String getDescription()
 {
  return description;
 }

 /**
  * Probes the drive.
  *
  * @param stopCheckCallback the stop probe that cancels pending operation
  * @return classified outcome (never {@code null})
  */
 public DriveProbe probe(final StopCheckCallback stopCheckCallback)
 {
  try
  {
   // Any normal return counts as idle; the invoker reports every other state by throwing.
   invoker.invoke(stopCheckCallback);
   // The probe returned successfully, so the drive is operable
   return DriveProbe.IDLE;
  }
  catch (final Throwable t)
  {
   // Throwable, including Errors, is caught so probe never throws and always yields a
   // classification.
   if (t instanceof InterruptedException)
    Thread.currentThread().interrupt();
   return classify(t);
  }
 }

 /**
  * Derives {@link DriveProbe} from the probe exception.
  */
 static DriveProbe classify(final Throwable t)
 {
  Throwable cause = t;
  while (cause != null)
  {
   if (cause instanceof TapeException)
    return classify(((TapeException) cause).getReason());
   // Walks the cause chain to the first TapeException. A cause that points to itself ends the
   // walk.
   cause = (cause.getCause() == cause ? null : cause.getCause());
  }
  // No tape exception in the cause chain
  return DriveProbe.UNKNOWN;
 }

 static DriveProbe classify(final TapeConstants.REASON reason)
 {
  if (null == reason)
   return DriveProbe.UNKNOWN;
  switch (reason)
  {
   case TAPE_DRIVE_BUSY:
   case TAPE_MEDIA_DEVICE_BUSY:
    return DriveProbe.BUSY;
   // A call ended through the stop check is treated like a drive that did not answer in time, so
   // it keeps the drive reserved.
   case CALL_STOPPED:
    return DriveProbe.TIMEOUT;
   case TAPE_DRIVE_EMPTY:
   case TAPE_UNDER_CALIBRATION:
    // Drive answered (nothing busy) even if it is currently empty / calibrating
    return DriveProbe.IDLE;
   // Every other reason maps to UNKNOWN and therefore does not keep the drive reserved.
   default:
    return DriveProbe.UNKNOWN;
  }
 }

 /**
  * Probe call on a drive. Returns normally when the drive is operable and throws otherwise (received
  * exceptions are classified into {@link DriveProbe} states).
  */
 @FunctionalInterface
 public interface Invoker
 {
  void invoke(StopCheckCallback stopCheckCallback) throws Throwable;
 }

}
