/*
 * Static helpers for managing Hyper-V hosts and their virtual machines over WS-Management. They
 * open HypervService connections, look up VMs by instance id, map host version strings to feature
 * support and hardware-version ceilings, and turn enabled-state codes into power states.
 * Connections are built inside GenericResolver reads, where persisted hosts, discovery items and
 * transporters are reattached and a proxy transporter is chosen: an explicit one first, else the
 * one the discovery item names by id. The VM-control methods poll through the returned
 * Msvm_ComputerSystem and share one five-second poll interval, while the rest classify errors,
 * parse WMI object paths and classify disk paths.
 */
package com.company.product.hypervisors.hyperv.util;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.hyperv.discovery.HypervDiscoveryEmulator;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse.RESULT;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.NotAuthorizedException;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.IntegrationServicesData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_ClusterUtilities;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.HypervVirtualMachineService;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.system.WsmanFault;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * Holds only static methods and constants and keeps no instance state, so every call gets what it
 * needs from its arguments.
 */
public class HypervUtils {

   /**
    * Only the constant names matter: detectPathType returns DRIVE or SHARE as strings through
    * toString.
    */
   private enum PathType {
      DRIVE, SHARE
   }

   /**
    * Used with String.matches, so the whole path must fit one alternative. The first is a letter,
    * colon and backslash followed by characters outside the excluded set; the second is a path
    * that starts with two backslashes and contains a further backslash.
    */
   private static final String REGEX_DRIVE_PATH = "([A-Z|a-z]:\\\\[^*|\"<>?\\n]*)|(\\\\\\\\.*?\\\\.*)";

   /**
    * Compared case-insensitively against the end of a disk path by isSharedDisk.
    */
   private static final String HYPERV_SHARE_DISK_EXTENSION = "vhds";

   /**
    * Poll interval shared by waitForIntegrationToolsAvailable and powerOffProperly; both sleep
    * this long between state reads.
    */
   private static final long CHECK_STATE_WAIT = 5000L; // 5 second.
   /**
    * Upper bound on waiting for a guest-initiated shutdown; with the 5-second interval,
    * powerOffProperly checks the state at most 24 times (waited 0 through 115000) before forcing
    * the VM off.
    */
   private static final long GUEST_SHUTDOWN_TIMEOUT = 120000L; // 2 minutes

   /**
    * Defaults for the two-argument waitForIntegrationToolsAvailable: five minutes of polling, then
    * a two-minute settle sleep once integration services answer. The settle time is not counted
    * against the timeout.
    */
   private final static long DEFAULT_WAIT_FOR_IS_TIMEOUT = 300000L;
   private final static long DEFAULT_WAIT_FOR_IS_DELAY = 120000L;

   /**
    * Passes no explicit proxy, so the discovery item's configured proxy transporter applies if it
    * has one.
    */
   public static HypervService createHypervService(GenericResolver gr, HypervDiscoveryItem discoveryItem, String host) throws Exception {
      return createHypervService(gr, discoveryItem, host, null);
   }

   public static HypervService createHypervService(final GenericResolver gr, final HypervDiscoveryItem discoveryItem, final String host,
         final TransporterHost explicitProxyTransporter) throws Exception {

      // All entity access happens inside one resolver read, on the copies gr.reattach returns
      // rather than on the caller's objects. An explicit transporter wins over the discovery
      // item's proxy id, and when neither yields one HypervService.create gets null proxy info.
      // Port and credentials always come from the discovery item, while the target address is the
      // host argument.
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() throws Exception {
            HypervDiscoveryItem di = gr.reattach(discoveryItem);
            TransporterHost proxyTransporter = explicitProxyTransporter != null ? gr.reattach(explicitProxyTransporter)
                  : getProxyTransporter(gr, di);
            ProxyTransporterHostInfo proxyHostInfo = proxyTransporter == null ? null : toProxyTransporterHostInfo(proxyTransporter);
            return (T) HypervService.create(host, di.getPort(), di.getUsername(), di.getPassword(), proxyHostInfo);
         }
      });
   }

   public static HypervService createHypervService(final GenericResolver gr, final HypervHost host) throws Exception {
      return createHypervService(gr, host, null);
   }

   public static HypervService createHypervService(final GenericResolver gr, final HypervHost host, final TransporterHost explicitProxyTransporter)
         throws Exception {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() throws Exception {
            HypervHost localHost = gr.reattach(host);
            // Reads the host's discovery item and host name or IP inside the read and hands them
            // to the discovery-item overload, which opens a nested read of its own.
            return (T) createHypervService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp(), explicitProxyTransporter);
         }
      });
   }

   public static HypervService createHypervService(final GenericResolver gr, final VirtualMachine vm) throws Exception {
      // Goes from VM to host to the host overload with no explicit proxy, so a VM always connects
      // through the proxy its host's discovery item names.
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() throws Exception {
            VirtualMachine localVm = gr.reattach(vm);
            HypervHost host = localVm.getHost();
            return (T) createHypervService(gr, host);
         }
      });
   }

   /**
    * Builds the connection straight from plugin host info, with no resolver or database access.
    * The proxy's host, port, key, fingerprint, uuid, direct-connect flag and internal port are
    * copied field by field, and absent proxy info means null is passed.
    */
   public static HypervService createHypervService(HypervHypervisorHostInfo hostInfo) throws HypervException {
      ProxyTransporterHostInfo proxyTrans = null;
      if (hostInfo.getProxyHostInfo() != null) {
         proxyTrans = new ProxyTransporterHostInfo(hostInfo.getProxyHostInfo().getHost(), hostInfo.getProxyHostInfo().getPort(),
               hostInfo.getProxyHostInfo().getKey(), hostInfo.getProxyHostInfo().getFingerprint(), hostInfo.getProxyHostInfo().getUuid(),
               hostInfo.getProxyHostInfo().isActiveDirectConnect(), hostInfo.getProxyHostInfo().getInternalPort());
      }
      return HypervService.create(
            hostInfo.getHost(),
            hostInfo.getPort(),
            hostInfo.getUsername(),
            hostInfo.getPassword(),
            proxyTrans
      );
   }

   /**
    * The VM's stored uuid is parsed as a Hyper-V instance id and fetched through a new
    * HypervVirtualMachineService on the given connection.
    */
   public static Msvm_ComputerSystem createVm(VirtualMachine vm, HypervService hypervService) throws HypervException {
      final InstanceId instanceId = InstanceId.fromInstanceId(vm.getUuid());
      return new HypervVirtualMachineService(hypervService.getConnection()).getVm(instanceId);
   }

   /**
    * Opens its own HypervService from plugin host info before the lookup, so each call makes a new
    * connection.
    */
   public static Msvm_ComputerSystem createVm(String uuid, HypervHypervisorHostInfo hostInfo) throws HypervException {
      final InstanceId instanceId = InstanceId.fromInstanceId(uuid);
      HypervService hypervService = createHypervService(hostInfo);
      return new HypervVirtualMachineService(hypervService.getConnection()).getVm(instanceId);
   }

   public static Msvm_ComputerSystem createVm(String uuid, HypervService hypervService) throws HypervException {
      final InstanceId instanceId = InstanceId.fromInstanceId(uuid);
      return new HypervVirtualMachineService(hypervService.getConnection()).getVm(instanceId);
   }

   public static Msvm_ComputerSystem createVm(String uuid, GenericResolver gr, HypervHost host) throws Exception {
      // Outside production mode the VM comes from the discovery emulator and no connection is
      // opened.
      if (!VersionService.isProductionMode()) {
         return HypervDiscoveryEmulator.emulatedComputerSystem(uuid);
      }

      HypervService hypervService = createHypervService(gr, host);
      final InstanceId instanceId = InstanceId.fromInstanceId(uuid);
      return new HypervVirtualMachineService(hypervService.getConnection()).getVm(instanceId);
   }

   public static Msvm_ComputerSystem createVm(GenericResolver gr, VirtualMachine virtualMachine) throws Exception {
      // Connects through the VM's host (see the VirtualMachine overload of createHypervService);
      // the uuid is read from the passed object, not from a reattached copy.
      HypervService hypervService = createHypervService(gr, virtualMachine);
      final InstanceId instanceId = InstanceId.fromInstanceId(virtualMachine.getUuid());
      return new HypervVirtualMachineService(hypervService.getConnection()).getVm(instanceId);
   }

   /**
    * Turns a dotted hardware version into the integer scale used by getMaxSupportedHwVersion by
    * deleting every dot: "9.0" gives 90 and "12.0" gives 120. Null, empty or dotless input, or
    * input starting with a dot, gives null. A non-numeric remainder such as "1.a" fails in
    * Long.valueOf, is printed, and also gives null.
    */
   public static Long extractHwVersion(String version) {
      if (version == null || version.isEmpty()) {
         return null;
      }

      int start = version.indexOf(".");
      if (start > 0) {
         try {
            return Long.valueOf(version.replace(".", ""));
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Return true if hypervisor version is not supported.
    */
   public static boolean isBelowMinimumSupportedHypervVersion(String version) {
      // Null counts as unsupported because isBelowHyperv2012 returns true for it.
      return isBelowHyperv2012(version);
   }

   /**
    * Return true if hypervisor version is not supported.
    */
   public static boolean isAboveMaximumSupportHypervVersion(String version) {
      // Null counts as not above the maximum, unlike the minimum check.
      return version != null && VersionComparator.compare(version, "10.0", 2) > 0;
   }

   /**
    * Compares against "6.2" through VersionComparator with 2 as its third argument; null is
    * treated as below.
    */
   public static boolean isBelowHyperv2012(String version) {
      return version == null || VersionComparator.compare(version, "6.2", 2) < 0;
   }

   private static boolean isHyperv2012r2(String version) {
      // Only the "6.3" prefix is checked; no build number is parsed.
      return version != null && version.startsWith("6.3");
   }

   /**
    * This and the build-range checks below all require a "10.0" prefix and then read the third
    * dotted component as the build. For example, "10.0.14393" yields build 14393, which is under
    * 17623 and so counts here.
    */
   private static boolean isHyperv2016(String version) {
      if (version != null && version.startsWith("10.0")) {
         return extractBuildNumber(version) < 17623;
      } else {
         return false;
      }
   }

   /**
    * Covers builds 17623 up to 19040 inclusive. Together with isHyperv2016 and
    * isHyperv20H1AndAbove, every "10.0" build falls in exactly one of the three ranges.
    */
   private static boolean isHyperv2019(String version) {
      if (null != version && version.startsWith("10.0")) {
         int buildNumber = extractBuildNumber(version);
         return buildNumber >= 17623 && buildNumber < 19041;
      }
      return false;
   }

   private static boolean isHyperv20H1AndAbove(String version) {
      if (version != null && version.startsWith("10.0")) {
         int buildNumber = extractBuildNumber(version);
         return buildNumber >= 19041;
      }
      return false;
   }

   /**
    * Overlaps isHyperv20H1AndAbove: build 20348 satisfies both, and 25921 also satisfies
    * isHyperv2025AndAbove, so getMaxSupportedHwVersion tests the highest threshold first.
    */
   private static boolean isHyperv2022AndAbove(String version) {
      if (version != null && version.startsWith("10.0")) {
         int buildNumber = extractBuildNumber(version);
         return buildNumber >= 20348;
      } else {
         return false;
      }
   }

   private static boolean isHyperv2025AndAbove(String version) {
      if (version != null && version.startsWith("10.0")) {
         int buildNumber = extractBuildNumber(version);
         return buildNumber >= 25921;
      } else {
         return false;
      }
   }

   /**
    * Takes the third component after splitting on literal dots; the escape is needed because split
    * takes a regex. A version with fewer than three components throws
    * ArrayIndexOutOfBoundsException and a non-numeric build throws NumberFormatException, and the
    * callers here catch neither.
    */
   private static int extractBuildNumber(String version) {
      return Integer.parseInt(version.split("\\.")[2]);
   }

   /**
    * Equivalent to a "10.0" prefix with build 17623 or higher.
    */
   private static boolean isHyperv2019AndAbove(String version) {
      return isHyperv2019(version) || isHyperv20H1AndAbove(version);
   }

   /**
    * Because the three ranges cover every build, this is true for any "10.0" version with a
    * numeric third component and false for anything else, including 6.x and null.
    */
   private static boolean isHyperv2016AndAbove(String version) {
      return isHyperv2016(version) || isHyperv2019AndAbove(version);
   }

   /**
    * RTC support, native app-aware mode and ignoring physical disks all rest on this same version
    * test.
    */
   public static boolean isRTCSupport(String version) {
      return isHyperv2016AndAbove(version);
   }

   /**
    * Returns a ceiling in the scale of extractHwVersion, testing from the highest build threshold
    * down because higher ranges also pass the lower tests. "10.0.20348" fails the first test
    * (below 25921) and returns 100; "10.0.17763" returns 90, "10.0.14393" returns 80 and
    * "6.3.9600" returns 50. Anything else, including null or "6.2", falls through to 40.
    */
   public static Long getMaxSupportedHwVersion(String version) {
      if (isHyperv2025AndAbove(version)) {
         return 120L;
      }

      if (isHyperv2022AndAbove(version)) {
         return 100L;
      }

      if (isHyperv2019AndAbove(version)) {
         return 90L;
      }

      if (isHyperv2016(version)) {
         return 80L;
      }

      if (isHyperv2012r2(version)) {
         return 50L;
      }

      return 40L;
   }

   /**
    * Platform ids 0 through 3 inclusive count as Windows; null or any other id does not.
    */
   public static boolean isWindowsPlatform(Long osPlatformId){
      return osPlatformId != null && osPlatformId >= 0 && osPlatformId <= 3;
   }

   public static boolean isNativeAppAwareModeSupport(String hypervisorVersion, Long vmOsPlatformId) {
      return HypervUtils.isHyperv2016AndAbove(hypervisorVersion) && isWindowsPlatform(vmOsPlatformId);
   }

   public static boolean canIgnorePhysicalDisk(String hypervVersion) {
      return isHyperv2016AndAbove(hypervVersion);
   }

   /**
    * Unwraps to the root cause. Only a WsmanException whose fault code, read as a decimal number,
    * equals 0x80338000 maps to NOT_FOUND; everything else, including a missing fault or an empty
    * code, stays INACCESSIBLE. A code that is not a decimal number makes Long.valueOf throw
    * NumberFormatException out of this method.
    */
   public static CONDITION resolveCondition(Throwable throwable) {
      CONDITION condition = CONDITION.INACCESSIBLE;

      Throwable cause = Utils.getRootCause(throwable);
      if (cause instanceof WsmanException) {
         WsmanFault fault = ((WsmanException) cause).getFault();
         String codeStr = (fault == null) ? null : fault.getCode();
         if (codeStr != null && !codeStr.isEmpty()) {
            Long code = Long.valueOf(codeStr);
            if (code.equals(0x80338000L)) {
               condition = CONDITION.NOT_FOUND;
            }
         }
      }

      return condition;
   }

   /**
    * Checks only the throwable itself, not its causes, unlike the root-cause checks elsewhere
    * here.
    */
   public static boolean isNotAuthorizedException(Throwable t) {
      return t instanceof NotAuthorizedException;
   }

   /**
    * Passing false to FilenameUtils.normalize selects backslash separators, so "C:/VMs/a/../b"
    * becomes "C:\VMs\b". A path whose ".." climbs above its root gives null.
    */
   public static String normalizePath(String path) {
      // If fullyQualifiedPath does not end with '\\' or '/' result will not have '\\' or '/' at end.
      return FilenameUtils.normalize(path, false);
   }

   /**
    * Asks for cluster support first and reads the cluster list only when it is supported. Any
    * throwable, including a connection failure, is printed and reported as false, so false does
    * not tell a standalone host from a failed query.
    */
   public static boolean hasClusterInfo(HypervService hypervService) {
      boolean hasClusterInfo = false;
      try {
         HypervClusterService service = new HypervClusterService(hypervService.getConnection());
         MSCluster_ClusterUtilities clusterUtilities = service.getUtilities();
         hasClusterInfo = clusterUtilities.isClusterSupported();
         if (hasClusterInfo) {
            List<MSCluster_Cluster> clusters = service.listClusters();
            hasClusterInfo = !clusters.isEmpty();
         }
      } catch (Throwable t) {
         t.printStackTrace();
         hasClusterInfo = false;
      }

      return hasClusterInfo;
   }

   /**
    * Returns the first listed cluster, or null when there is none; unlike hasClusterInfo, failures
    * propagate.
    */
   public static MSCluster_Cluster getCluster(HypervService hypervService) throws HypervException {
      HypervClusterService service = new HypervClusterService(hypervService.getConnection());
      List<MSCluster_Cluster> clusters = service.listClusters();
      return clusters.isEmpty() ? null : clusters.get(0);
   }

   /**
    * The cluster's FQDN serves as its identifier; cluster must be non-null.
    */
   public static String getClusterUuid(MSCluster_Cluster cluster) {
      return cluster.getFqdn();
   }

   /**
    * An UNKNOWN version is rendered as "0" instead of the library's version string.
    */
   public static String getHypervVersionString(HypervVersion hypervVersion) {
      if (hypervVersion.getVersion() == HYPERV_VERSION.UNKNOWN) {
         return "0";
      }

      return hypervVersion.getVersionString();
   }

   /**
    * Null gives false; otherwise a case-insensitive suffix test, so "D:\Disks\shared.VHDS" counts
    * as shared.
    */
   public static boolean isSharedDisk(String path) {
      return (path == null) ? false : path.toLowerCase().endsWith(HYPERV_SHARE_DISK_EXTENSION);
   }

   /**
    * Reads the key properties after the first dot of a WMI object path into a map. Null input or a
    * path without a dot yields an empty map. Any parse error is printed, and whatever was parsed
    * before it is returned instead of an exception.
    */
   public static Map<String, String> parseWmiObjectPath(String wmiObjectPath) {
      Map<String, String> propertyMap = new HashMap<>();

      try {
         if (wmiObjectPath == null) {
            throw new FeatureNotSupportedException("wmiObjectPath is null");
         }

         final int firstDotIndex = wmiObjectPath.indexOf(".");
         if (firstDotIndex < 0)
            throw new FeatureNotSupportedException("Invalid WMI object path");
         String propertiesString = wmiObjectPath.substring(wmiObjectPath.indexOf(".") + 1);
         StringBuilder propertyNameBuilder = new StringBuilder();
         StringBuilder propertyValueBuilder = new StringBuilder();
         boolean startPropertyName = true;
         boolean propertyValueWasQuoted = false;
         int position = 0;

         // Works as a small state machine: characters up to '=' form the name, the value must then
         // open with a double quote, and everything up to the next quote is the value. After a
         // closing quote a comma starts the next name. Example:
         // Msvm_ComputerSystem.CreationClassName="Msvm_ComputerSystem",Name="ABC" yields two
         // entries.
         for (Character current : propertiesString.toCharArray()) {
            if (startPropertyName) {
               if (current == '=') {
                  startPropertyName = false;
               } else {
                  propertyNameBuilder.append(current);
               }
            } else {
               if (propertyValueWasQuoted) {
                  if (current == '"') {
                     propertyValueWasQuoted = false;
                     String propertyName = propertyNameBuilder.toString();
                     // Replace double backslash to single backslash.
                     String propertyValue = propertyValueBuilder.toString();
                     propertyValue = propertyValue.replace("\\\\", "\\");

                     // A repeated name ends parsing, and the first value stays in the map.
                     if (propertyMap.containsKey(propertyName))
                        throw new FeatureNotSupportedException("Duplicated property name: " + propertyName);

                     propertyMap.put(propertyName, propertyValue);
                     propertyNameBuilder = new StringBuilder();
                     propertyValueBuilder = new StringBuilder();
                  } else {
                     propertyValueBuilder.append(current);
                  }
               } else {
                  if (current == '"') {
                     propertyValueWasQuoted = true;
                  } else if (current == ',') {
                     startPropertyName = true;
                  } else {
                     // Unquoted values and stray spaces land here. Position counts characters
                     // after the first dot, so it is offset from the full path.
                     throw new FeatureNotSupportedException("Invalid character at position: " + position);
                  }
               }
            }

            ++position;
         }
      } catch (Exception t) {
         t.printStackTrace();
      }
      return propertyMap;
   }

   /**
    * Names that already contain a dot are returned as they are; otherwise the domain part of the
    * cluster FQDN, from its first dot, is appended. Cluster "clus.corp.local" with name "node1"
    * gives "node1.corp.local", while a dotless cluster name leaves "node1" unchanged.
    */
   public static String resolveHostName(String clusterFqdn, String name) {
      if (name.contains(".")) {
         return name;
      }

      String hostname;
      int firstDot = clusterFqdn.indexOf(".");

      if (firstDot != -1) {
         hostname = name + clusterFqdn.substring(firstDot);
      } else {
         hostname = name;
      }

      return hostname;
   }

   /**
    * A non-null integration services version counts as installed; a HypervException while reading
    * it counts as not installed.
    */
   public static boolean areIntegrationServicesInstalled(Msvm_ComputerSystem hypervVm) {
      try {
         return hypervVm.getIntegrationServicesVersion() != null;
      } catch (HypervException e) {
         return false;
      }
   }

   /**
    * Polls the VM's integration services data every five seconds until the guest reports OS
    * details together with an integration services version, the listener is stopped, or the
    * timeout is reached. Data is fetched before the timeout test, so the result after a timeout
    * rests on a fresh read: no OS details means OS_BOOT_TIMEOUT, otherwise OS_BOOTED. With the
    * defaults the data is fetched 61 times, at waited 0 through 300000. Fetch failures propagate.
    */
   public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener pl,
         Msvm_ComputerSystem hypervVm, long timeout, long delay) throws Exception {
      long waited = 0;
      int reportedProgress = 0;
      IntegrationServicesData info;
      while (true) {
         info = hypervVm.getIntegrationServicesData();

         // When the VM is turned on, it will send an alert to the host about its state (On/Off).
         // The moment of starting the vm can be cannibalized and the alarm will be taken into account.
         // It does not imply that VM will be fully started.

         if (waited >= timeout) {
            // Timeout.
            break;
         }

         if (pl.isStopped()) {
            return new WaitForIntegrationToolsAvailableResponse(RESULT.STOPPED);
         }

         // Progress is the waited fraction of the timeout scaled by PROGRESS_10000, and it is
         // reported only when it grows; at 150000 of 300000 ms it is half that constant. A zero
         // timeout breaks before this line, so no division by zero reaches here.
         int progress = (int) (CommonConstants.PROGRESS_10000 * (((float) waited) / ((float) timeout)));
         if (progress > reportedProgress) {
            pl.report(progress);
            reportedProgress = progress;
         }

         // Either pair of OS fields is enough to treat the OS as booted, but availability also
         // needs the integration services version.
         if (hasOsSignatureOrPlatformId(info) || hasOsNameOrBuild(info)) {
            // VM started. Integration tools installed. This is all we need to check.
            if (info.getIntegrationServicesVersion() != null) {
               // It can take some time before all IS services are operational.
               Thread.sleep(delay);
               return new WaitForIntegrationToolsAvailableResponse(RESULT.AVAILABLE);
            }
         }

         // Waited counts only these poll sleeps, not the time spent fetching data or the settle
         // delay.
         Thread.sleep(CHECK_STATE_WAIT);
         waited += CHECK_STATE_WAIT;
      }

      if (!(hasOsSignatureOrPlatformId(info) || hasOsNameOrBuild(info))) {
         return new WaitForIntegrationToolsAvailableResponse(RESULT.OS_BOOT_TIMEOUT);
      } else {
         return new WaitForIntegrationToolsAvailableResponse(RESULT.OS_BOOTED);
      }
   }

   /**
    * OS details count as present when either field is non-null; both helpers need non-null data.
    */
   private static boolean hasOsSignatureOrPlatformId(IntegrationServicesData data) {
      return data.getOsSignature() != null || data.getOsPlatformId() != null;
   }

   private static boolean hasOsNameOrBuild(IntegrationServicesData data){
     return data.getOsBuildNumber() != null || data.getOsName() != null;
   }

   public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(ProgressListener pl,
         Msvm_ComputerSystem hypervVm) throws Exception {
      return waitForIntegrationToolsAvailable(pl, hypervVm, DEFAULT_WAIT_FOR_IS_TIMEOUT, DEFAULT_WAIT_FOR_IS_DELAY);
   }

   /**
    * Uses getEnabledState, while the power-off methods read getEnabledStateRemotely; the returned
    * number must be non-null.
    */
   public static POWER_STATE resolvePowerState(Msvm_ComputerSystem hypervVm) {
      return resolvePowerState(hypervVm.getEnabledState().intValue());
   }

   public static POWER_STATE resolvePowerState(int enabledState) {
      POWER_STATE powerState;

      // Any code not listed maps to UNKNOWN, which the power-off methods treat as neither ON nor
      // OFF.
      switch (enabledState) {
      case 3: // Off
      case 6: // Offline
         powerState = POWER_STATE.OFF;
         break;
      case 2: // On
         powerState = POWER_STATE.ON;
         break;
      case 9: // Suspended
      case 32768: // Suspended
      case 32769: // Suspended
         powerState = POWER_STATE.SUSPENDED;
         break;
      default:
         powerState = POWER_STATE.UNKNOWN;
         break;
      }

      return powerState;
   }

   /**
    * Tries a guest shutdown first when integration services are installed and the VM is ON, then
    * polls every five seconds for OFF for up to two minutes. If the guest path is skipped,
    * initiateShutdown returns non-zero, or OFF never appears, the VM is forced with
    * requestStateChange(3), the code resolvePowerState reads as Off, and that call's result is
    * returned. A successful guest shutdown returns 0.
    */
   public static int powerOffProperly(Msvm_ComputerSystem hypervVm) throws InterruptedException, HypervException {
      boolean guestWasShutDown = false;

      int result = 0;

      POWER_STATE powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
      if (areIntegrationServicesInstalled(hypervVm) && POWER_STATE.ON.equals(powerState)) {
         result = hypervVm.initiateShutdown(true, "powerOffProperly");
         if (result == 0) {
            for (long waited = 0; waited < GUEST_SHUTDOWN_TIMEOUT; waited += CHECK_STATE_WAIT) {
               powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
               if (POWER_STATE.OFF.equals(powerState)) {
                  guestWasShutDown = true;
                  break;
               }
               // The sleep also follows the last failed check, so a guest that never stops costs
               // the full two minutes before the forced change.
               Thread.sleep(CHECK_STATE_WAIT);
            }
         }
      }

      if (!guestWasShutDown) {
         result = hypervVm.requestStateChange(3);
      }
      return result;
   }

   /**
    * Starts the power-off without waiting: a guest shutdown when integration services are
    * installed and the VM is ON, otherwise requestStateChange(3, true). The returned code is
    * passed straight back, and checking completion is left to the caller.
    */
   public static int initiatePowerOff(Msvm_ComputerSystem hypervVm) throws HypervException {
      int result;

      POWER_STATE powerState = resolvePowerState(hypervVm.getEnabledStateRemotely().intValue());
      if (areIntegrationServicesInstalled(hypervVm) && POWER_STATE.ON.equals(powerState)) {
         result = hypervVm.initiateShutdown(true, "initiatePowerOff");
      } else {
         result = hypervVm.requestStateChange(3, true);
      }

      return result;
   }

   /**
    * Returns the enum name "DRIVE" when REGEX_DRIVE_PATH matches the whole path, for example
    * "C:\VMs\disk.vhdx", and "SHARE" for anything else, such as a relative path. Null throws
    * FeatureNotSupportedException, which is unchecked since the method declares no exceptions.
    */
   public static String detectPathType(String path) {
      if (path == null) {
         throw new FeatureNotSupportedException("Hyper-V Path is null");
      }
      return (path.matches(REGEX_DRIVE_PATH)) ? PathType.DRIVE.toString() : PathType.SHARE.toString();
   }

   /**
    * Only the innermost cause is tested.
    */
   public static boolean isConnectionPoolException(Throwable t) {
      Throwable rootCause = Utils.getRootCause(t);
      return rootCause instanceof ConnectionPoolTimeoutException;
   }

   /**
    * True for a connection exception or a pool timeout. Also true when any throwable in the cause
    * chain has a message containing one of the two fixed phrases or any entry of the proxy
    * utilities' socket error list. Null input and chains without messages give false.
    */
   public static boolean isTransporterConnectivityFailure(Throwable t) {
      if (t == null) {
         return false;
      }
      if (Utils.isConnectionException(t) || isConnectionPoolException(t)) {
         return true;
      }
      for (Throwable e : ExceptionUtils.getThrowableList(t)) {
         String message = e.getMessage();
         if (message == null) {
            continue;
         }
         if (message.contains("Active proxy transporter not existed")
               || message.contains("Session wasn't properly initialized...")
               || com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS
                     .stream()
                     .anyMatch(message::contains)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A null proxy id means no proxy; otherwise the inventory entry with that id is returned, cast
    * to TransporterHost.
    */
   public static TransporterHost getProxyTransporter(GenericResolver gr, HypervDiscoveryItem di) {
      return di.getProxyTransporterVid() == null ? null
            : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
   }

   /**
    * A transporter that is itself a proxy or uses active direct connect is returned as is; any
    * other is asked for the proxy named in its deployment info. Null in gives null out.
    */
   public static TransporterHost getProxyTransporterFromSelectedTransporter(
         GenericResolver gr,
         TransporterHost transporter
   ) throws Exception {
      if (transporter == null) {
         return null;
      }

      TransporterHost localTransporter = gr.reattach(transporter);
      if (Boolean.TRUE.equals(localTransporter.getIsProxyTransporter()) || localTransporter.isActiveDirectConnect()) {
         return localTransporter;
      }

      return localTransporter.getProxyTransporterFromDeploymentInfo(gr);
   }

   /**
    * The address comes from getHostBaseOnActiveDirectConnect and the key, fingerprint and uuid
    * from runtime info, so the transporter's runtime info must be present.
    */
   public static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
      return new ProxyTransporterHostInfo(transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
            transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
            transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort());
   }

   /**
    * Only the first Hyper-V host of the deployment is consulted; a null or empty host list gives
    * null.
    */
   public static TransporterHost getProxyTransporterFromDeploymentInfo(
         GenericResolver gr,
         HypervDeploymentInfo hypervDeploymentInfo
   ) throws Exception {
      TransporterHost proxyTransporter = (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() throws Exception {
            HypervDeploymentInfo hdi = gr.reattach(hypervDeploymentInfo);
            List<HypervHost> hosts = hdi.getHypervHosts();
            return Objects.nonNull(hosts) && !hosts.isEmpty() ? (T) getProxyTransporter(gr, hosts.get(0).getDiscoveryItem()) : null;
         }
      });
      return proxyTransporter;
   }

   /**
    * Null when the discovery item names no proxy transporter.
    */
   public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(GenericResolver gr, HypervDiscoveryItem di) {
      final TransporterHost proxyTransporter = getProxyTransporter(gr, di);
      return proxyTransporter != null ? proxyTransporter.toTransporterHostProxyInfoDto() : null;
   }

   public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<HypervDiscoveryItem> instance)
         throws Exception {
      // The one-element array carries the result out of the lambda, which cannot assign a local
      // variable.
      TransporterHost[] result = new TransporterHost[1];
      gr.read(() -> {
         final HypervDiscoveryItem di = gr.reattach(instance).getDiscoveryItem();
         result[0] = getProxyTransporter(gr, di);
      });
      return result[0];
   }

   /**
    * The discovery item is resolved through the VM's host inside a read, and the proxy lookup then
    * runs outside that read on the returned item.
    */
   public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final VirtualMachine vm) throws Exception {
      TransporterHost proxyTransporter = null;
      HypervDiscoveryItem di = (HypervDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute(){
            HypervHost localHost = gr.reattach(vm.getHost());
            return (T) gr.reattach(localHost.getDiscoveryItem());
         }
      });

      if (Objects.nonNull(di)) {
         proxyTransporter = getProxyTransporter(gr, di);
      }

      return proxyTransporter;
   }

}
