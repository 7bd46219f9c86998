/*
 * Describes how one antivirus product is driven on a target host. It builds the scan command over
 * mounted disks, reads infected files and an error reason from the scan log lines, and can add
 * commands run before or after a scan, a command that stops one, and disk state probes. Most
 * methods have defaults that return an empty Optional or report OK, so an implementation overrides
 * only what its scanner needs. The overloads taking a scanId drop the id by default and call the
 * shorter forms.
 */
package com.company.product.services.ransomware.scanserver.core.integration;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface AntivirusScanIntegration {
    StringBuilder buildScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                   String scanConsoleParameters, List<String> disks)
            throws ScanServerServiceException;

    /**
     * By default scanId is ignored; an implementation that needs an id for each scan overrides
     * this form instead of the shorter one.
     */
    default StringBuilder buildScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
            String scanConsoleParameters, List<String> disks, String scanId)
            throws ScanServerServiceException {
        return buildScanCommand(targetHostInfo, antivirusConsolePath, scanConsoleParameters, disks);
    }

    Set<String> getInfectedFiles(String[] scanLog);

    /**
     * Result of checking the scanned disks; the default checks below always answer OK.
     */
    enum DiskStateVerdict {
        OK,
        LOST,
        INTERRUPTED,
        UNKNOWN
    }

    /**
     * A null set from getInfectedFiles counts as no infection, the same as an empty set.
     */
    default boolean hasInfection(String[] scanLog) {
        Set<String> infectedFiles = getInfectedFiles(scanLog);
        return infectedFiles != null && !infectedFiles.isEmpty();
    }

    /**
     * By default no error reason is ever found in the log.
     */
    default Optional<String> getErrorReason(String[] scanLog) {
        return Optional.empty();
    }

    default Optional<String> buildBeforeScanCommand(HostInfo targetHostInfo) {
        return Optional.empty();
    }

    default Optional<String> buildAfterScanCommand(HostInfo targetHostInfo) {
        return Optional.empty();
    }

    default Optional<String> buildStopScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
                                                  String scanConsoleParameters, List<String> disks) {
        return Optional.empty();
    }

    default Optional<String> buildStopScanCommand(HostInfo targetHostInfo, String antivirusConsolePath,
            String scanConsoleParameters, List<String> disks, String scanId) {
        return buildStopScanCommand(targetHostInfo, antivirusConsolePath, scanConsoleParameters, disks);
    }

    /**
     * Default builds no disk state command and both verify methods report OK, so disk state is
     * never flagged unless an implementation overrides them.
     */
    default Optional<String> buildDiskStateCommand(HostInfo targetHostInfo, List<String> disks, String probeOutput)
            throws ScanServerServiceException {
        return Optional.empty();
    }

    default DiskStateVerdict verifyDiskStateProbe(List<String> disks, String probeOutput) {
        return DiskStateVerdict.OK;
    }

    default DiskStateVerdict verifyDiskState(List<String> disks, String probeOutput, String checkOutput) {
        return DiskStateVerdict.OK;
    }
}
