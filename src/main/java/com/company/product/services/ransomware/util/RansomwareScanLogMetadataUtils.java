package com.company.product.services.ransomware.util;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;

import java.util.Collections;

/**
 * Creates metadata-safe copies of {@link RansomwareScanLog} for use in event customInfo.
 * Avoids infectedFiles list and full scanLogPath so messages stay small.
 */
public final class RansomwareScanLogMetadataUtils {

  /**
   * Counted in Java characters. A 620-character path keeps its first 500.
   */
  private static final int MAX_SCAN_LOG_PATH_LENGTH = 500;

  private RansomwareScanLogMetadataUtils() {
  }

  /**
   * Returns a copy of the log with: scanResultType, savepointRansomwareScanStatus, detail,
   * scanLogPath (truncated if needed). infectedFiles are replaced by an empty list. Other metadata fields are copied.
   *
   * @param log scan log from the plugin (may have infected files and full path)
   * @return metadata-safe copy, or null if log is null
   */
  public static RansomwareScanLog toMetadataSafe(RansomwareScanLog log) {
    // Null passes through, so callers must handle a null copy.
    if (log == null) {
      return null;
    }
    String detail = log.getDetail();
    String scanLogPath = log.getScanLogPath();
    if (scanLogPath != null && scanLogPath.length() > MAX_SCAN_LOG_PATH_LENGTH) {
      scanLogPath = scanLogPath.substring(0, MAX_SCAN_LOG_PATH_LENGTH);
    }
    // infectedFiles is always replaced by an empty list here. Every other field, including
    // cleanReason, is copied unchanged apart from the truncated path.
    return new RansomwareScanLog()
        .setScanResultType(log.getScanResultType())
        .setDetail(detail)
        .setScanLogPath(scanLogPath)
        .setInfectedFiles(Collections.emptyList())
        .setScanMethod(log.getScanMethod())
        .setCreatedTime(log.getCreatedTime())
        .setSavepointRansomwareScanStatus(log.getSavepointRansomwareScanStatus())
        .setScanServerName(log.getScanServerName())
        .setAntivirusName(log.getAntivirusName())
        .setCleanReason(log.getCleanReason())
        .setScanLogId(log.getScanLogId());
  }
}
