package com.company.product.services.ransomware.util;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.run.RansomwareScanConstants;

/**
 * Utility class for ransomware-related operations
 */
public class RansomwareUtils {

  /**
   * Checks if ransomware scan is supported for the given hypervisor type and source type.
   * 
   * @param hvType the hypervisor type
   * @param sourceType the source type (can be null)
   * @return true if ransomware scan is supported, false otherwise
   */
  public static boolean isRansomwareScanSupported(CommonConstants.HvType hvType,
      BackupObject.SOURCE_TYPE sourceType) {
    // An unsupported hypervisor type fails here whatever the source type.
    if (!RansomwareScanConstants.HV_TYPE_RANSOMWARE_SUPPORTED.contains(hvType)) {
      return false;
    }

    //VCloud vApp source doesn't support ransomware scan
    if (CommonConstants.HvType.VCLOUD.equals(hvType) && BackupObject.SOURCE_TYPE.VCLOUD_VAPP.equals(sourceType)) {
      return false;
    }

    //Physical file-level source doesn't support ransomware scan
    if (CommonConstants.HvType.PHYSICAL.equals(hvType) && BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
      return false;
    }

    return true;
  }

  /**
   * Checks if scan-after-backup ransomware is supported for the given job type.
   * 
   * @param jobType the job type
   * @return true if scan-after-backup is supported for this job type, false otherwise
   */
  public static boolean isRansomwareScanAfterBackupJobTypeSupported(Job.TYPE jobType) {
    // Only job types listed in the constant set are accepted; null or unlisted types give false.
    return RansomwareScanConstants.SCAN_AFTER_BACKUP_JOB_TYPE_SUPPORTED.contains(jobType);
  }

  /**
   * Throws {@link ExecutionStoppedException} if the operation has been stopped.
   * Centralizes the repeated stop-check pattern used across ransomware services.
   *
   * @param operationStopListener the stop listener (may be null, in which case no stop check is done)
   * @throws ExecutionStoppedException if the listener reports stopped
   */
  public static void assertNotStopped(StopListener operationStopListener) throws ExecutionStoppedException {
    // With a null listener, the operation can never be stopped through this check.
    if (operationStopListener != null && operationStopListener.isStopped()) {
      throw new ExecutionStoppedException(Lang.get("services.ransomware.scan.stop.reason"));
    }
  }

  /**
   * Converts hours to milliseconds.
   *
   * @param hour hours to convert
   * @return duration in milliseconds as LONG to avoid int overflow
   */
  public static Long parseHourToMilliseconds(int hour) {
    // The int constant 3,600,000 is multiplied by a Long, so the arithmetic is done in long. For
    // example, 1,000 hours gives 3,600,000,000 ms, which exceeds the int range.
    return 60 * 60 * 1000 * Long.valueOf(hour);
  }
}
