/*
 * Gathers the latest alert-template metric values for a batch of VMware virtual machines and
 * returns one collected-data record per VM, keyed by its inventory VID. collect sorts the
 * requested metrics by source. Performance Manager counters are read with one queryPerf call,
 * Property Collector metrics with one bulk property retrieval, and the latest snapshot size per VM
 * through the snapshot size calculator, falling back to a datastore-browser search. Templates are
 * removed from the batch and from the request's MOR-to-VID map before these queries run. The
 * per-source results are then merged by source VID, with the performance records as the base.
 * Failures in the performance and property paths are wrapped in
 * VmwareAlertTemplateServiceException, while a snapshot-size failure is logged for that VM and the
 * VM is skipped.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC_TYPE;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmDiskFileInfo;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmSnapshotFileInfo;
import com.vmware.vim25.VmSnapshotFileQuery;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component that keeps no state between calls; each run's data travels through the request
 * and local lists only.
 */
@Component
public class VmwareAlertTemplateVmDataCollectionOperation {

    /**
     * Monitoring alerter used for the debug output of snapshot size and age, and for the per-VM
     * warning when snapshot-size collection fails.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * First source for the snapshot size; when it returns an empty Optional, getLatestSnapshotSize
     * switches to the datastore-browser search.
     */
    @Autowired
    private VmwareAlertTemplateSnapshotSizeCalculator snapshotSizeCalculator;

    /**
     * Returns the performance records with the property and snapshot data merged into them, or
     * only the property-side records when no performance data was collected, or an empty list. It
     * mutates the request by removing template VMs from its MOR-to-VID map.
     */
    public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request) throws VmwareAlertTemplateServiceException {
        try {
            DateTime startDate = request.getStartDate();
            List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();
            List<AlertTemplateCollectedDataDto> collectedDataPropertyDtos = new ArrayList<>();
            List<METRIC> counterTypes = request.getCounterTypes();
            List<METRIC> perfCounterTypes = new ArrayList<>();
            List<METRIC> propertyCounterTypes = new ArrayList<>();
            // VM_LATEST_SNAPSHOT_SIZE is a property-collector metric but is not fetched through
            // the property collector, so this flag sends it down its own path. Metrics whose type
            // is neither of the two checked types go into no list and are ignored.
            Boolean haveSnapshotSizeMetric = false;
            // Prepare two list of counter types.
            for (METRIC ct : counterTypes) {
                if (METRIC_TYPE.PERFORMANCE_MANAGER.equals(ct.getMetricType())) {
                    perfCounterTypes.add(ct);
                } else if (METRIC_TYPE.PROPERTY_COLLECTOR.equals(ct.getMetricType())) {
                    if (METRIC.VM_LATEST_SNAPSHOT_SIZE.equals(ct))
                        haveSnapshotSizeMetric = true;
                    else
                        propertyCounterTypes.add(ct);
                }
            }
            // Holds only the non-template VMs whose config could be read; a VM whose config read
            // throws is left out of every later query.
            List<String> morIds = new ArrayList<>();
            for (String morId : request.getMorIdList()) {
                // Do not process template virtual machine
                VirtualMachine vmwareVm = VmwareUtils.createVm(morId, request.getSi());
                try {
                    if (vmwareVm.getConfig().isTemplate()) {
                        // Removing the entry changes the caller's map as well, so any later VID
                        // lookup for this template returns null.
                        request.getMapMorIdVid().remove(morId);
                    } else {
                        morIds.add(morId);
                    }
                } catch (Throwable t) {
                    // A record is built only when the VM no longer exists (ManagedObjectNotFound
                    // as the cause) and VM_STATE is the only property metric, whatever performance
                    // counters were requested. For example, with [VM_STATE] the VM is reported as
                    // NOT_RESPONDING; with [VM_STATE, VM_NUMBER_OF_SNAPSHOT] the VM is skipped and
                    // no record is made.
                    if (t.getCause() instanceof ManagedObjectNotFound && propertyCounterTypes.size() == 1
                            && METRIC.VM_STATE.equals(propertyCounterTypes.get(0))) {
                        // Parses the VID stored for this MOR and keeps its numeric id, which
                        // processVmNotResponding turns back into a VID.
                        Long vmId = InventoryTypeService.fromVid(request.getMapMorIdVid().get(morId)).getTwo();
                        collectedDataPropertyDtos.add(processVmNotResponding(vmId, Long.valueOf(request.getAlertTemplateId()), startDate));
                    }
                }
            }
            // Collect data for counter types from the Performance Manager
            if (!perfCounterTypes.isEmpty() && !morIds.isEmpty()) {
                // Replaces the empty list with the performance results; both guards avoid a query
                // with no counters or no VMs.
                collectedDataDtos = processCollectDataForPerfCounterType(request.getAlertTemplateId(), request.getSi(), morIds,
                        request.getMapMorIdVid(), perfCounterTypes, startDate);
            }
            // Collect data for counter types from the Property Collector
            if (!propertyCounterTypes.isEmpty() && !morIds.isEmpty()) {
                // addAll keeps any not-responding records already added in the MOR loop above.
                collectedDataPropertyDtos.addAll(processCollectDataForPropertyCounterTypes(Long.valueOf(request.getAlertTemplateId()),
                        request.getSi(), morIds, request.getMapMorIdVid(), propertyCounterTypes, startDate));
            }
            // Collect snapshot size via VM layoutEx, falling back to the datastore browser
            if (haveSnapshotSizeMetric) {
                // Runs even when morIds is empty; in that case it returns an empty list.
                List<AlertTemplateCollectedDataDto> collectedSnapshotSizeDtos = processCollectDataForSnapshotSizeMetric(
                        request.getAlertTemplateId(),
                        request.getSi(),
                        morIds,
                        request.getMapMorIdVid(),
                        startDate);
                // Copies snapshot sizes into the property records with the same VID. In this
                // branch a snapshot record with no matching property record is not carried over.
                // For example, property [A, B] with snapshot [B, C] gives A unchanged and B with
                // its size added, and C is absent.
                if (!collectedDataPropertyDtos.isEmpty() && !collectedSnapshotSizeDtos.isEmpty()) {
                    for (int i = 0; i < collectedDataPropertyDtos.size(); i++) {
                        for (AlertTemplateCollectedDataDto dto : collectedSnapshotSizeDtos) {
                            if (dto.getSourceVid().equals(collectedDataPropertyDtos.get(i).getSourceVid()))
                                collectedDataPropertyDtos.get(i).getDataMapping().putAll(dto.getDataMapping());
                        }
                    }
                } else if (collectedDataPropertyDtos.isEmpty()) {
                    // With no property data, the snapshot records become the property-side list as
                    // they are.
                    collectedDataPropertyDtos = collectedSnapshotSizeDtos;
                }
            }
            // Merge two collected data lists.
            if (!collectedDataDtos.isEmpty() && !collectedDataPropertyDtos.isEmpty()) {
                for (int i = 0; i < collectedDataDtos.size(); i++) {
                    for (AlertTemplateCollectedDataDto dto : collectedDataPropertyDtos) {
                        if (dto.getSourceVid().equals(collectedDataDtos.get(i).getSourceVid()))
                            collectedDataDtos.get(i).getDataMapping().putAll(dto.getDataMapping());
                    }
                }
                for (AlertTemplateCollectedDataDto dto : collectedDataPropertyDtos) {
                    if (collectedDataDtos.stream().noneMatch(d -> dto.getSourceVid().equals(d.getSourceVid())))
                        collectedDataDtos.add(dto);
                }
            } else if (collectedDataDtos.isEmpty()) {
                collectedDataDtos = collectedDataPropertyDtos;
            }
            return collectedDataDtos;
        } catch (Throwable t) {
            // Catches Throwable, so Errors are wrapped as well, and the caller sees a single
            // exception type.
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * Processes and collects data for counter types from the Performance Manager.
     *
     * @param alertTemplateId The ID of the alert template.
     * @param si              The ServiceInstance.
     * @param vmMorIds        List of virtual machine MOR IDs to collect data for.
     * @param vmMoridMap      A map that maps VM MOR IDs to VIDs.
     * @param perfCounterTypes      List of counter types to collect data for.
     * @param startDate       The start date for data collection.
     * @return A list of AlertTemplateCollectedDataDto objects containing the collected data.
     * @throws VmwareAlertTemplateServiceException If an error occurs during data collection.
     */
    private List<AlertTemplateCollectedDataDto> processCollectDataForPerfCounterType(Long alertTemplateId, ServiceInstance si,
                                                                                     List<String> vmMorIds, Map<String, String> vmMoridMap,
                                                                                     List<METRIC> perfCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
        try {
            List<AlertTemplateCollectedDataDto> collectedDatas = new ArrayList<>();
            // The Performance Manager retrieve real time statistics.
            PerformanceManager perfMgr = si.getPerformanceManager();
            // Get counter ids for counter types
            HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);
            // Define the specs to query
            List<PerfMetricId> perfMetricIds = VmwareMonitoringUtils.getPerfMetricIds(countersIdMap, perfCounterTypes);
            // Query VM metrics
            // Send Request to get data
            PerfQuerySpec[] perfQuerySpecs = VmwareMonitoringUtils.buildPerfQuerySpecs(perfMetricIds,
                    20, vmMorIds, "VirtualMachine");
            PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);
            // A null answer from the server means no data for any VM, so an empty list is returned
            // rather than a null.
            if (perfEntityMetricBases == null)
            {
                return Collections.emptyList();
            }
            for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
                // The entity's MOR value is the key into the VID map; a MOR missing from the map
                // gives a record with a null source VID.
                String morid = perfEntityMetricBase.getEntity().getValue();
                String vid = vmMoridMap.get(morid);
                // The cast expects each entry to be CSV-formatted; any other subtype throws
                // ClassCastException, which the catch below wraps.
                PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) perfEntityMetricBase;
                PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();
                if (metricsValues == null) {
                    continue;
                }
                AlertTemplateCollectedDataDto collectedDataDto = new AlertTemplateCollectedDataDto()
                        .setSourceVid(vid)
                        .setAlertId(alertTemplateId)
                        .setCollectedDate(startDate);
                // One map per VM, shared by all of its series; repeated setDataMapping calls store
                // this same object.
                Map<String, String> dataMapping = new HashMap<>(1);
                for (PerfMetricSeriesCSV csv : metricsValues) {
                    if (!csv.getId().getInstance().isEmpty()) {
                        // Skip cases having instance id. Aggregate values in VMs are considered for now
                        continue;
                    }
                    // Skips only when the whole string is empty or exactly "-1". A series such as
                    // "5,-1" still passes this check, and its last sample "-1" is stored.
                    if (csv.getValue() == null || csv.getValue().isEmpty() || csv.getValue().equals("-1")) {
                        continue;
                    }
                    for (METRIC pct : perfCounterTypes) {
                        // Counter ids are looked up by metric name; the comparison with the series
                        // id unboxes the Integer.
                        Integer counterId = countersIdMap.get(pct.getMetricName());
                        if (csv.getId().getCounterId() == counterId) {
                            // The sample value is a string with comma separated values
                            // The last sample represents the most recent value
                            String[] sValues = csv.getValue().split(",");
                            if (sValues.length > 0) {
                                // Keyed by the enum constant name, not the counter name. For
                                // example, the value "12,15,9" stores "9".
                                dataMapping.put(pct.name(), sValues[sValues.length - 1]);
                            }
                            collectedDataDto.setDataMapping(dataMapping);
                        }
                    }
                }
                // The record is added even when no series matched, in which case setDataMapping
                // was never called on it.
                collectedDatas.add(collectedDataDto);
            }
            return collectedDatas;
        } catch (Throwable t) {
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * Processes and collects data for property counter types from the Property Collector.
     *
     * @param alertTemplateId       The ID of the alert template.
     * @param si                    The ServiceInstance.
     * @param vmMorIds              List of virtual machine MOR IDs to collect data for.
     * @param vmMoridMap            A map that maps VM MOR IDs to VIDs.
     * @param propertyCounterTypes  List of property counter types to collect data for.
     * @param startDate             The start date for data collection.
     * @return A list of AlertTemplateCollectedDataDto objects containing the collected data.
     * @throws VmwareAlertTemplateServiceException If an error occurs during data collection.
     */
    private List<AlertTemplateCollectedDataDto> processCollectDataForPropertyCounterTypes(Long alertTemplateId, ServiceInstance si,
                                                                                          List<String> vmMorIds, Map<String, String> vmMoridMap,
                                                                                          List<METRIC> propertyCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
        try {
            List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();
            List<ManagedObject> vms = new ArrayList<>();
            List<String> metricList = new ArrayList<String>();

            // One VirtualMachine per MOR, in the order of vmMorIds, so the property tables come
            // back in that same order.
            for (String vmMorId : vmMorIds) {
                VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
                vms.add(vm);
            }

            for (METRIC metric : propertyCounterTypes) {
                metricList.add(metric.getMetricName());
            }

            // Returns one Hashtable per VM, read below by position i and paired with
            // vmMorIds.get(i).
            Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(
                    vms.toArray(new VirtualMachine[vms.size()]),
                    "VirtualMachine",
                    metricList.toArray(new String[metricList.size()]));
            // An empty result yields an empty list, and no VM gets a record.
            if (propertiesArrays.length > 0) {
                for (int i = 0; i < vmMorIds.size(); i++) {
                    String vid = vmMoridMap.get(vmMorIds.get(i));
                    AlertTemplateCollectedDataDto dto = new AlertTemplateCollectedDataDto().setSourceVid(vid)
                            .setAlertId(alertTemplateId).setCollectedDate(startDate);
                    Map<String, String> dataMapping = new HashMap<>();
                    Hashtable properties = propertiesArrays[i];
                    // Only property names present in the table are visited, so a metric whose
                    // property is absent adds no entry for this VM.
                    for (Object key : properties.keySet()) {
                        Object value = properties.get(key);
                        for (METRIC metric : propertyCounterTypes) {
                            if (metric.getMetricName().equals(key)) {
                                switch (metric) {
                                    case VM_NUMBER_OF_SNAPSHOT:
                                        // The value is the root snapshot list; the count includes
                                        // the roots and all of their descendants.
                                        dataMapping.put(metric.name(), String.valueOf(countVmSnapshot((VirtualMachineSnapshotTree[]) value)));
                                        break;
                                    case VM_LATEST_SNAPSHOT_AGE:
                                        Long lastedAgeSnapshot = getLastedAgeSnapshot(alertTemplateId, (VirtualMachineSnapshotTree[]) value, startDate);
                                        // Stored only when the newest snapshot is strictly older
                                        // than startDate; a null age (no snapshots) or an age of
                                        // zero or less adds nothing.
                                        if (lastedAgeSnapshot != null && lastedAgeSnapshot > 0L)
                                            dataMapping.put(metric.name(), lastedAgeSnapshot.toString());
                                        break;
                                    case VM_STATE:
                                        // The value is stored as its toString text.
                                        dataMapping.put(metric.name(), value.toString());
                                        break;
                                    case VM_GUEST_DISK_FREE_SPACE:
                                        // Stores a percentage with two decimals, such as "33.33".
                                        dataMapping.put(metric.name(), calculateVmGuestDiskFreeSpacePercent((GuestDiskInfo[]) value).toString());
                                        break;
                                    default:
                                        // Any other property metric aborts the whole property
                                        // collection, because this exception is wrapped by the
                                        // catch below. VM_LATEST_SNAPSHOT_SIZE never gets here
                                        // because collect filters it out.
                                        throw new FeatureNotSupportedException("Unsupported metric: " + metric.getMetricName() + " for vm property collection.");
                                }
                            }
                        }
                    }
                    // VMs with no values are left out, so later merges have nothing to add for
                    // them.
                    if (dataMapping.size() > 0) {
                        dto.setDataMapping(dataMapping);
                        collectedDataDtos.add(dto);
                    }
                }
            }
            return collectedDataDtos;
        } catch (Throwable t) {
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * Processes and collects data for the snapshot size metric.
     *
     * @param alertTemplateId The ID of the alert template.
     * @param si              The ServiceInstance.
     * @param vmMorIds        List of virtual machine MOR IDs to collect data for.
     * @param vmMoridMap      A map that maps VM MOR IDs to VIDs.
     * @param startDate       The start date for data collection.
     * @return A list of AlertTemplateCollectedDataDto objects containing the collected data.
     * @throws VmwareAlertTemplateServiceException If an error occurs during data collection.
     */
    private List<AlertTemplateCollectedDataDto> processCollectDataForSnapshotSizeMetric(Long alertTemplateId,
                                                                                        ServiceInstance si, List<String> vmMorIds, Map<String, String> vmMoridMap, DateTime startDate) throws VmwareAlertTemplateServiceException {
        List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();
        for (String vmMorId : vmMorIds) {
            // The try sits inside the loop, so a failure for one VM is logged and the loop moves
            // on to the next VM.
            try {
                String vid = vmMoridMap.get(vmMorId);
                AlertTemplateCollectedDataDto dto = new AlertTemplateCollectedDataDto().setSourceVid(vid)
                        .setAlertId(alertTemplateId).setCollectedDate(startDate);

                // An empty map means no size was found, and the VM then gets no record.
                Map<String, String> dataMapping = getLatestSnapshotSize(alertTemplateId, vmMorId, si);
                if (!dataMapping.isEmpty()) {
                    dto.setDataMapping(dataMapping);
                    collectedDataDtos.add(dto);
                }
            } catch (Exception e) {
                alerter.l7warn("monitoring.alerttemplate.log.collect.snapshotsize.failed.vm",
                        new Object[]{alertTemplateId, vmMorId, e.toString()});
            }
        }
        return collectedDataDtos;
    }

    /**
     * Retrieves the latest snapshot size for a virtual machine identified by its MOR ID.
     *
     * @param alertTemplateId The ID of the alert template.
     * @param vmMorId         The MOR ID of the virtual machine.
     * @param si              The ServiceInstance.
     * @return A Map containing the metric name as key and the latest snapshot size as value.
     * @throws VmwareAlertTemplateServiceException If an error occurs during data retrieval.
     */
    private Map<String, String> getLatestSnapshotSize(Long alertTemplateId, String vmMorId, ServiceInstance si) throws VmwareAlertTemplateServiceException {
        try {
            VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
            // A present value is used even when it is zero, and the datastore browser is then not
            // tried.
            Optional<Long> viaLayoutEx = snapshotSizeCalculator.compute(vm);
            if (viaLayoutEx.isPresent()) {
                Map<String, String> dataMapping = new HashMap<>();
                long size = viaLayoutEx.get().longValue();
                // A size of zero is not stored, so such a VM gets an empty map and no record.
                if (size > 0L) {
                    dataMapping.put(METRIC.VM_LATEST_SNAPSHOT_SIZE.name(), Long.toString(size));
                    if (GlobalSettingsService.isDebugMode())
                        alerter.l7info("monitoring.alerttemplate.log.collect.snapshotsize.value",
                                new Object[]{alertTemplateId, vmMorId, "layoutEx", Long.toString(size)});
                }
                return dataMapping;
            } else {
                // The VM object already built is passed on, so the fallback reads from the same
                // managed object.
                return getLatestSnapshotSizeViaDatastoreBrowser(alertTemplateId, vmMorId, vm);
            }
        } catch (Exception e) {
            // The wrapped exception is caught in processCollectDataForSnapshotSizeMetric and
            // logged per VM.
            throw new VmwareAlertTemplateServiceException(e);
        }
    }

    /**
     * Retrieves the latest snapshot size for a virtual machine using the Datastore Browser.
     *
     * @param alertTemplateId The ID of the alert template.
     * @param vmMorId         The MOR ID of the virtual machine.
     * @param vm              The virtual machine instance.
     * @return A Map containing the metric name as key and the latest snapshot size as value.
     * @throws Exception If an error occurs during data retrieval.
     */
    private Map<String, String> getLatestSnapshotSizeViaDatastoreBrowser(Long alertTemplateId, String vmMorId, VirtualMachine vm) throws Exception {
        boolean isDebugMode = GlobalSettingsService.isDebugMode();
        // The number of virtual disks sets how many disk files are picked from each folder below.
        int numDisk = vm.getSummary().getConfig().getNumVirtualDisks();
        Map<String, String> dataMapping = new HashMap<>();
        // A VM with no current snapshot returns an empty map without starting a search.
        if (vm.getSnapshot() == null)
            return dataMapping;
        // Search root is the VM's snapshot directory; subfolders are searched too, and each one
        // comes back as its own result.
        String snDirectory = vm.getConfig().getFiles().snapshotDirectory;
        FileQueryFlags fqf = new FileQueryFlags();
        // The file size feeds the sum, and the modification time is used only by the debug log
        // lines.
        fqf.setFileSize(true);
        fqf.setModification(true);
        fqf.setFileType(true);
        fqf.setFileOwner(true);
        HostDatastoreBrowserSearchSpec hdbss = new HostDatastoreBrowserSearchSpec();
        hdbss.setQuery(new FileQuery[]{new VmDiskFileQuery(), new VmSnapshotFileQuery()});
        hdbss.setDetails(fqf);
        hdbss.setSearchCaseInsensitive(false);
        hdbss.setSortFoldersFirst(true);
        // Only .vmsn and .vmdk files match; the two query types make the results come back as
        // VmDiskFileInfo or VmSnapshotFileInfo.
        hdbss.setMatchPattern(new String[]{"*.vmsn", "*.vmdk"});
        Task task = vm.getEnvironmentBrowser().getDatastoreBrowser().searchDatastoreSubFolders_Task(snDirectory, hdbss);
        // Blocks until the task ends; any result other than "success" leaves the map empty.
        if ("success".equals(task.waitForMe())) {
            Object obj = task.getTaskInfo().getResult();
            if (obj instanceof ArrayOfHostDatastoreBrowserSearchResults) {
                HostDatastoreBrowserSearchResults[] results = ((ArrayOfHostDatastoreBrowserSearchResults) obj)
                        .getHostDatastoreBrowserSearchResults();
                // Each folder with files puts the same key again, so the value from the last such
                // folder is the one returned.
                for (int i = 0; i < results.length; i++) {
                    HostDatastoreBrowserSearchResults result = results[i];
                    FileInfo[] fis = result.getFile();
                    if (fis != null && fis.length > 0) {
                        Long lastedSnapshotSize = 0L;
                        List<VmDiskFileInfo> lastVmDiskFileInfos = new ArrayList<>();
                        VmSnapshotFileInfo lastVmSnapshotFileInfo = null;
                        // process vm disk info
                        List<FileInfo> vmDisks = Arrays.stream(fis)
                                .filter(item -> item instanceof VmDiskFileInfo)
                                .sorted(Comparator.comparing(FileInfo::getPath))
                                .collect(Collectors.toList());
                        // group all snapshot information
                        // sort in asc order by path
                        List<FileInfo> vmSnapshots = Arrays.stream(fis)
                                .filter(item -> item instanceof VmSnapshotFileInfo)
                                .sorted(Comparator.comparing(FileInfo::getPath))
                                .collect(Collectors.toList());
                        int snSize = vmSnapshots.size();
                        if (numDisk > 0 && !vmDisks.isEmpty()) {
                            // For disk j the index is j*(snSize+1)+offset, with offset 1 when
                            // snSize is 1 and snSize-1 otherwise. For example, with 2 disks and 2
                            // snapshots the indices are 1 and 4; with 2 disks and 1 snapshot they
                            // are 1 and 3; with 2 disks and no snapshots they are -1 and 0.
                            int divisor = snSize + 1;
                            int offset = snSize == 1 ? snSize : snSize - 1;
                            for (int j = 0; j < numDisk; j++) {
                                int index = (j * divisor) + offset;
                                // An index past the end is clamped to the last disk file, so
                                // several disks can point to the same file.
                                if (index >= vmDisks.size())
                                    index = vmDisks.size() - 1;
                                // Drops the -1 index that arises for disk 0 when there are no
                                // snapshot files.
                                if (index >= 0)
                                    lastVmDiskFileInfos.add((VmDiskFileInfo) vmDisks.get(index));
                            }
                            // A .vmsn file is counted only when there are at least two, and it is
                            // the last one by path.
                            if (snSize >= 2 && !vmSnapshots.isEmpty())
                                lastVmSnapshotFileInfo = (VmSnapshotFileInfo) vmSnapshots.get(snSize - 1);
                        }
                        // Filled only in debug mode; each line gives a file's path, size and
                        // modification time.
                        List<String> logFileInfo = new ArrayList<>();
                        if (isDebugMode) {
                            for (int j = 0; j < vmDisks.size(); j++) {
                                logFileInfo.add(Lang.get("monitoring.alerttemplate.log.collect.snapshotsize.file.info",
                                        new Object[]{vmDisks.get(j).getPath(), vmDisks.get(j).getFileSize().toString(), vmDisks.get(j).getModification().toString()}));
                            }
                            for (int j = 0; j < vmSnapshots.size(); j++) {
                                logFileInfo.add(Lang.get("monitoring.alerttemplate.log.collect.snapshotsize.file.info",
                                        new Object[]{vmSnapshots.get(j).getPath(), vmSnapshots.get(j).getFileSize().toString(), vmSnapshots.get(j).getModification().toString()}));
                            }
                        }
                        if (!lastVmDiskFileInfos.isEmpty()) {
                            for (VmDiskFileInfo lastVmDiskFileInfo : lastVmDiskFileInfos) {
                                // The total is the sum of the chosen disk files, plus the chosen
                                // snapshot file below.
                                lastedSnapshotSize += lastVmDiskFileInfo.getFileSize();
                            }
                        }
                        if (lastVmSnapshotFileInfo != null) {
                            lastedSnapshotSize += lastVmSnapshotFileInfo.getFileSize();
                        }
                        if (!logFileInfo.isEmpty())
                            alerter.l7info("monitoring.alerttemplate.log.collect.snapshotsize.value",
                                    new Object[]{alertTemplateId, vmMorId, String.join(", ", logFileInfo), lastedSnapshotSize.toString()});
                        // Stored even when the total is 0, unlike the layoutEx path.
                        dataMapping.put(METRIC.VM_LATEST_SNAPSHOT_SIZE.name(), lastedSnapshotSize.toString());
                    }
                }
            }
        }
        return dataMapping;
    }

    /**
     * Counts only descendants, not the trees passed in: each node adds its number of children,
     * then recurses into them.
     */
    private int countNumberSnapshot(VirtualMachineSnapshotTree[] snapshotTrees) {
        int count = 0;
        for (VirtualMachineSnapshotTree sn : snapshotTrees) {
            if (sn.getChildSnapshotListLength() > 0) {
                count += sn.getChildSnapshotListLength();
                count += countNumberSnapshot(sn.getChildSnapshotList());
            }
        }
        return count;
    }

    /**
     * Returns the creation time of the newest snapshot anywhere in the trees, found by a
     * depth-first walk, or null for an empty array.
     */
    private DateTime ageLastedSnapshot(Long alertId, VirtualMachineSnapshotTree[] snapshotTrees) {
        Long time = null;
        DateTime lastedDate = null;
        for (int i = 0; i < snapshotTrees.length; i++) {
            DateTime dateTime = new DateTime((snapshotTrees[i].getCreateTime().toGregorianCalendar().getTime()));
            Long valTime = dateTime.getMillis();
            if (GlobalSettingsService.isDebugMode()) {
                DateTime datetime = new DateTime(valTime);
                // Truncates the logged time to the whole minute by subtracting seconds and
                // milliseconds, so 12:34:56.789 logs as 12:34:00.000.
                long loggedTime = datetime.getMillis() - (datetime.getSecondOfMinute() * 1000 + datetime.getMillisOfSecond());
                alerter.l7info("monitoring.alerttemplate.log.collect.snapshotage.value",
                        new Object[]{alertId, snapshotTrees[i].getVm().getValue(), loggedTime, datetime.toString()});
            }
            if (time == null) {
                time = valTime;
                lastedDate = dateTime;
            } else {
                if (time < valTime) {
                    time = valTime;
                    lastedDate = dateTime;
                }
            }
            if (snapshotTrees[i].getChildSnapshotListLength() > 0) {
                DateTime valChildTime = ageLastedSnapshot(alertId, snapshotTrees[i].getChildSnapshotList());
                // time is already set in this iteration and the child result is non-null because
                // the child list is non-empty, so this comparison cannot meet a null.
                if (time < valChildTime.getMillis()) {
                    time = valChildTime.getMillis();
                    lastedDate = valChildTime;
                }
            }
        }
        return lastedDate;
    }

    /**
     * Sums free space and capacity over all guest disks, then returns free/capacity as a
     * percentage.
     */
    private Double calculateVmGuestDiskFreeSpacePercent(GuestDiskInfo[] guestDiskInfos) {
        Long freeSpace = 0l;
        Long capacity = 0l;
        for (GuestDiskInfo diskInfo : guestDiskInfos) {
            freeSpace += diskInfo.getFreeSpace();
            capacity += diskInfo.getCapacity();
        }
        Double percent = 0.0;
        if (capacity != 0L)
            percent = Math.round(((double) freeSpace / capacity) * 100.0 * 100.0) / 100.0;
        return percent;
    }

    /**
     * The age is startDate minus the creation time of the newest snapshot, in milliseconds. For
     * example, start 10,000 and newest 4,000 give 6,000. It returns null when there are no
     * snapshots.
     */
    private Long getLastedAgeSnapshot(Long alertId, VirtualMachineSnapshotTree[] snapshotTrees, @NN DateTime startDate) {
        if (snapshotTrees.length < 0)
            return null;
        DateTime createdLastedAgeSnapshot = ageLastedSnapshot(alertId, snapshotTrees);
        Long lastedAgeSnapshot = createdLastedAgeSnapshot != null ? (startDate.getMillis() - createdLastedAgeSnapshot.getMillis()) : null;
        if (GlobalSettingsService.isDebugMode() && snapshotTrees.length > 0)
            alerter.l7info("monitoring.alerttemplate.log.collect.snapshotage.last.value",
                    new Object[]{alertId, snapshotTrees[0].getVm().getValue(), createdLastedAgeSnapshot, createdLastedAgeSnapshot.toString(),
                    startDate.getMillis(), startDate});
        return lastedAgeSnapshot;
    }

    private int countVmSnapshot(VirtualMachineSnapshotTree[] rootSnapshotList) {
        // The roots plus all descendants: one root with two children, one of which has one child,
        // gives 1 + 2 + 1 = 4.
        return rootSnapshotList.length + (rootSnapshotList.length > 0 ? countNumberSnapshot(rootSnapshotList) : 0);
    }

    /**
     * Builds a record for a VM that no longer exists. Its VID is rebuilt from the numeric id on a
     * bare discovery-model VM, and VM_STATE is set to NOT_RESPONDING.
     */
    private AlertTemplateCollectedDataDto processVmNotResponding(Long id, Long alertTemplateId, DateTime startDate) {
        com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = new com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine();
        vm.setId(id);
        Map<String, String> dataMapping = new HashMap<>();
        dataMapping.put(METRIC.VM_STATE.name(), AlertRule.METRIC_UNIT.NOT_RESPONDING.toString());
        return new AlertTemplateCollectedDataDto().setSourceVid(InventoryTypeService.toVid(vm))
                .setAlertId(alertTemplateId).setCollectedDate(startDate).setDataMapping(dataMapping);
    }
}
