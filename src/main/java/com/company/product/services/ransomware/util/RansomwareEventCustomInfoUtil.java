package com.company.product.services.ransomware.util;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.ransomware.run.core.dto.RansomwareEventInfo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility for generating event {@code customInfo} bytes from ransomware scan events.
 */
public final class RansomwareEventCustomInfoUtil {

  /** Safe size limit; customInfo at or above this size is reduced to a smaller subset of fields. */
  public static final int CUSTOM_INFO_SAFE_SIZE_BYTES = 64 * 1024;

  /** Maximum size in bytes of event customInfo. */
  public static final int EVENTS_CUSTOMINFO_MAX_BYTES = 2_000_000;

  private RansomwareEventCustomInfoUtil() {
    // Utility class - prevent instantiation
  }

  /**
   * Build customInfo bytes from {@link RansomwareScanLog} for use as event payload.
   * Uses {@link RansomwareEventInfo} serialization and applies safe size limit.
   *
   * @param scanLog scan log from ransomware scan (may be null)
   * @return UTF-8 serialized bytes, never null
   */
  public static byte[] toCustomInfoBytes(RansomwareScanLog scanLog) {
    // A null scanLog yields an empty event info, so this overload never returns null, unlike the
    // RansomwareEventInfo overload.
    RansomwareEventInfo info = fromScanLog(scanLog);
    byte[] bytes = RenderingUtils.serialize(info).getBytes(StandardCharsets.UTF_8);

    // The limit is on UTF-8 bytes, not characters, so multibyte text reaches it sooner. Exactly
    // 65,536 bytes already triggers the reduction.
    if (bytes.length >= CUSTOM_INFO_SAFE_SIZE_BYTES) {
      // The reduced copy drops scanMethod, detectionTime and firstInfectedFilePaths. Detail and
      // scanLogPath are carried over at full length.
      RansomwareEventInfo reduced = new RansomwareEventInfo()
          .setScanResultType(info.getScanResultType())
          .setInfectedFileCount(info.getInfectedFileCount())
          .setAntivirusName(info.getAntivirusName())
          .setScanServerName(info.getScanServerName())
          .setScanLogId(info.getScanLogId())
          .setDetail(info.getDetail())
          .setScanLogPath(info.getScanLogPath());
      bytes = RenderingUtils.serialize(reduced).getBytes(StandardCharsets.UTF_8);
    }
    return bytes;
  }

  /**
   * Build customInfo bytes from an existing {@link RansomwareEventInfo}, preserving all of its fields.
   * Applies same size guard as {@link #toCustomInfoBytes(RansomwareScanLog)}: if bytes >= 64KB,
   * truncates to a safe subset.
   *
   * @param info event info with all fields already populated (may be null)
   * @return UTF-8 serialized bytes, or null if info is null
   */
  public static byte[] toCustomInfoBytes(RansomwareEventInfo info) {
    // Returns null here, while the scan-log overload returns bytes for an empty info.
    if (info == null) return null;
    byte[] bytes = RenderingUtils.serialize(info).getBytes(StandardCharsets.UTF_8);
    // Same threshold and same kept fields as the scan-log overload. A change to one should be
    // mirrored in the other.
    if (bytes.length >= CUSTOM_INFO_SAFE_SIZE_BYTES) {
      RansomwareEventInfo reduced = new RansomwareEventInfo()
          .setScanResultType(info.getScanResultType())
          .setInfectedFileCount(info.getInfectedFileCount())
          .setAntivirusName(info.getAntivirusName())
          .setScanServerName(info.getScanServerName())
          .setScanLogId(info.getScanLogId())
          .setDetail(info.getDetail())
          .setScanLogPath(info.getScanLogPath());
      bytes = RenderingUtils.serialize(reduced).getBytes(StandardCharsets.UTF_8);
    }
    return bytes;
  }

  /**
   * Build {@link RansomwareEventInfo} from {@link RansomwareScanLog}.
   *
   * @param scanLog scan log (may be null)
   * @return event info DTO, not null
   */
  public static RansomwareEventInfo fromScanLog(RansomwareScanLog scanLog) {
    // Every field of the result is left unset for a null log.
    if (scanLog == null) return new RansomwareEventInfo();
    List<String> infectedFiles = scanLog.getInfectedFiles();
    // The count reflects the whole list even though only the first 20 paths are kept. For example,
    // 35 infected files give a count of 35 and 20 paths.
    int count = infectedFiles != null ? infectedFiles.size() : 0;
    List<String> firstPaths = null;
    // A null or empty list becomes an empty path list below, never null.
    if (infectedFiles != null && !infectedFiles.isEmpty()) {
      firstPaths = infectedFiles.stream().limit(RansomwareEventInfo.MAX_FIRST_INFECTED_FILE_PATHS).collect(Collectors.toList());
    }
    return new RansomwareEventInfo()
        .setScanResultType(scanLog.getScanResultType())
        .setInfectedFileCount(count)
        .setScanMethod(scanLog.getScanMethod())
        .setDetectionTime(scanLog.getCreatedTime())
        .setAntivirusName(scanLog.getAntivirusName())
        .setScanServerName(scanLog.getScanServerName())
        .setScanLogId(scanLog.getScanLogId())
        .setFirstInfectedFilePaths(firstPaths != null ? firstPaths : Collections.emptyList())
        .setDetail(scanLog.getDetail())
        .setScanLogPath(scanLog.getScanLogPath());
  }
}
