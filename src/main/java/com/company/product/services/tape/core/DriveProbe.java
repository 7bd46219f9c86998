package com.company.product.services.tape.core;

/**
 * Result of probing a tape drive.
 * <p>
 * Only {@link #keepsDriveReserved()} matters for the WAIT-ON logic: while a drive reports
 * {@link #BUSY} or {@link #TIMEOUT} the caller must keep holding the exclusive drive lock.
 */
public enum DriveProbe
{
 /**
  * Drive answered, but is busy.
  */
 BUSY,
 /**
  * Probe did not finish in time - the drive is most likely still busy.
  */
 TIMEOUT,
 /**
  * Drive answered and is idle.
  */
 IDLE,
 /**
  * Could not be classified; does not keep the drive reserved.
  */
 UNKNOWN;

 /**
  * @return {@code true} if next jobs must not start yet on this drive (drive still reported busy or could not answer in time)
  */
 public boolean keepsDriveReserved()
 {
  // UNKNOWN does not keep the drive reserved, so a probe that cannot be classified lets the holder
  // release its locks instead of waiting on.
  return (this == BUSY) || (this == TIMEOUT);
 }
}
