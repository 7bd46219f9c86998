package com.company.product.hypervisors.vmware.monitoring.report.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportExcludedVid;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportGroup;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Qualifier;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDatastoreDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.services.datasecurity.report.core.integration.AbstractMonitoringReportServiceIntegration;
import com.company.product.services.datasecurity.report.core.integration.MonitoringReportServiceIntegrationException;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportContainer;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmwareReportInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmwareReportSummaryDto;
import com.company.product.api.services.datasecurity.report.dto.HeaderInfoDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware monitoring reports: the vCenters, hosts and datastores that the items chosen for a
 * report (containers and objects) reach.
 */
@Service
public class VmwareMonitoringReportServiceIntegration extends AbstractMonitoringReportServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private MonitoringReportDao monitoringReportDao;

    @Autowired
    private VmwareMonitoringServiceIntegration monitoringServiceIntegration;

    @Autowired
    private MonitoringReportService monitoringReportService;

    @Autowired
    private PdfHtmlReportWriter pdfHtmlReportWriter;

    @Autowired
    private CsvReportWriter csvReportWriter;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private EmailService emailService;

    private static final String TEMPLATE_VMWARE_REPORT = "monitoring-vmware-summary";

    /**
     * The position of the report icon in the header.
     */
    private static final int ICON_FILE_REPORT = 0x2a;

    /**
     * Creates the report (no vid) or updates it, with the containers and objects it covers and the
     * vids left out of it; the items of an updated report are replaced by those of the request.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException, MonitoringReportServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            MonitoringReport report = request.getVid() == null ? new MonitoringReport().setAdded(now)
                    : (MonitoringReport) InventoryUtils.getExisting(gr, request.getVid());
            report.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setType(request.getType())
                    .setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType())
                    .setFromDate(request.getFromDate())
                    .setToDate(request.getToDate())
                    .setUpdated(now)
                    .setGroupId(request.getGroupId());
            gr.save(report);
            Long reportId = report.getId();

            gr.removeByAttribute(MonitoringReportObject.class, null, "reportId", reportId);
            gr.removeByAttribute(MonitoringReportContainer.class, null, "reportId", reportId);
            gr.removeByAttribute(MonitoringReportExcludedVid.class, null, "reportId", reportId);

            Map<String, MonitoringReportContainer> containers = new LinkedHashMap<>();
            if (request.getContainers() != null) {
                for (MonitoringReportContainerDto dto : request.getContainers()) {
                    MonitoringReportContainer container = new MonitoringReportContainer()
                            .setReportId(reportId)
                            .setSourceVid(dto.getSourceVid())
                            .setPosition(dto.getPosition())
                            .setSourceType(typeOf(dto.getSourceVid()))
                            .setDiscoveryItemId(discoveryItemIdOf(dto.getSourceVid()))
                            .setAdded(now);
                    container.setMonitored(true);
                    containers.put(dto.getSourceVid(), gr.save(container));
                }
            }
            if (request.getObjects() != null) {
                for (MonitoringReportObjectDto dto : request.getObjects()) {
                    gr.save(new MonitoringReportObject()
                            .setReportId(reportId)
                            .setSourceVid(dto.getSourceVid())
                            .setDiscoveryItemId(discoveryItemIdOf(dto.getSourceVid()))
                            .setSourceParent(containers.get(dto.getParentContainerSourceVid()))
                            .setPosition(dto.getPosition())
                            .setTemplate(false)
                            .setAdded(now));
                }
            }
            if (request.getExcludedVid() != null) {
                for (String vid : request.getExcludedVid()) {
                    gr.save(new MonitoringReportExcludedVid().setReportId(reportId).setExcludedVid(vid).setAdded(now));
                }
            }
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportSavedEvent(reportId, CommonConstants.MONITORING_TYPE.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    private static VmwareConstants.TYPE typeOf(String vid) {
        com.company.product.services.inventory.core.type.TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
        VmwareConstants.TYPE type = typeInfo == null ? null : VmwareConstants.TYPE.getByValue(typeInfo.getTypeName());
        return type == null ? VmwareConstants.TYPE.OTHER : type;
    }

    private Long discoveryItemIdOf(String vid) {
        Object item = InventoryUtils.get(gr, vid);
        if (item instanceof DiscoveryItemAware) {
            Object di = ((DiscoveryItemAware<?>) item).getDiscoveryItem();
            return di instanceof VmwareDiscoveryItem ? ((VmwareDiscoveryItem) di).getId() : null;
        }
        return item instanceof VmwareDiscoveryItem ? ((VmwareDiscoveryItem) item).getId() : null;
    }

    @Override
    @Transactional(readOnly = true)
    public MonitoringReportGroupDto getGroup(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, vid);
            if (group == null) {
                return null;
            }
            return new MonitoringReportGroupDto()
                    .setVid(vid)
                    .setName(group.getName())
                    .setAdded(group.getAdded())
                    .setUpdated(group.getUpdated())
                    .setHvType(ApiConstants.MONITORING_TYPE.VMWARE);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The names of the inventory items chosen for the report, in their order; items that are gone
     * are named by their vid.
     */
    @Override
    protected List<String> getReportSourceNames(MonitoringReport report) {
        List<String> names = new ArrayList<>();
        for (String vid : sourceVids(report.getId())) {
            Identifiable item = InventoryUtils.get(gr, vid);
            names.add(item == null ? vid : item.getName());
        }
        return names;
    }

    @Transactional(readOnly = true)
    public MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            Map<Long, VirtualCenter> vcs = new LinkedHashMap<>();
            for (Identifiable item : reportItems(request)) {
                VmwareDiscoveryItem di = item instanceof VmwareDiscoveryItem ? (VmwareDiscoveryItem) item
                        : item instanceof DiscoveryItemAware ? (VmwareDiscoveryItem) ((DiscoveryItemAware<?>) item).getDiscoveryItem() : null;
                VirtualCenter vc = di == null ? null : gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem", di);
                if (vc != null) {
                    vcs.putIfAbsent(vc.getId(), vc);
                }
            }
            List<MonitoringReportVCenterServerDto> items = new ArrayList<>();
            for (int i = 0; i < vcs.size(); i++) {
                items.add(new MonitoringReportVCenterServerDto());
            }
            return new MonitoringReportVCenterServerResponse(items, vcs.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Transactional(readOnly = true)
    public MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            Map<Long, EsxHost> hosts = reportHosts(request);
            return new MonitoringReportHostAllocationResponse(hostDtos(hosts.size()), hosts.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The hosts of the report that run a VM that a job protects.
     */
    @Transactional(readOnly = true)
    public MonitoringReportHostAllocationResponse getMonitoringProtectionReportHosts(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            int protectedHosts = 0;
            for (EsxHost host : reportHosts(request).values()) {
                List<String> vmVids = new ArrayList<>();
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host)) {
                    vmVids.add(InventoryTypeService.toVid(vm));
                }
                if (!vmVids.isEmpty() && gr.getInstanceCount(JobObject.class, null, "sourceVid", vmVids) > 0) {
                    protectedHosts++;
                }
            }
            return new MonitoringReportHostAllocationResponse(hostDtos(protectedHosts), protectedHosts);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Transactional(readOnly = true)
    public MonitoringReportDatastoreResponse getMonitoringDatastores(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            Map<Long, Datastore> datastores = new LinkedHashMap<>();
            for (EsxHost host : reportHosts(request).values()) {
                for (Datastore datastore : host.getDatastores()) {
                    datastores.putIfAbsent(datastore.getId(), datastore);
                }
            }
            List<MonitoringReportDatastoreDto> items = new ArrayList<>();
            for (int i = 0; i < datastores.size(); i++) {
                items.add(new MonitoringReportDatastoreDto());
            }
            return new MonitoringReportDatastoreResponse(items, datastores.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private static List<MonitoringReportHostAllocationDto> hostDtos(int count) {
        List<MonitoringReportHostAllocationDto> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new MonitoringReportHostAllocationDto());
        }
        return items;
    }

    /**
     * The hosts that the report's items are or hold: a host itself, the hosts of a cluster or
     * datacenter, the host of a VM.
     */
    private Map<Long, EsxHost> reportHosts(MonitoringReportRequest request) {
        return request.getReportVid() == null ? new LinkedHashMap<>() : reportHosts(InventoryTypeService.getIdFromVid(request.getReportVid()));
    }

    private Map<Long, EsxHost> reportHosts(Long reportId) {
        Map<Long, EsxHost> hosts = new LinkedHashMap<>();
        for (Identifiable item : reportItems(reportId)) {
            List<EsxHost> found = new ArrayList<>();
            if (item instanceof EsxHost) {
                found.add((EsxHost) item);
            } else if (item instanceof VirtualMachine && ((VirtualMachine) item).getHost() != null) {
                found.add(((VirtualMachine) item).getHost());
            } else if (item instanceof Cluster) {
                found.addAll(gr.getMultipleByAttribute(EsxHost.class, null, "cluster", item));
            } else if (item instanceof Datacenter) {
                found.addAll(gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", item));
            } else if (item instanceof VirtualCenter) {
                found.addAll(gr.getMultipleByAttribute(EsxHost.class, null, "virtualCenter", item));
            }
            for (EsxHost host : found) {
                hosts.putIfAbsent(host.getId(), host);
            }
        }
        return hosts;
    }

    private List<Identifiable> reportItems(MonitoringReportRequest request) {
        return request.getReportVid() == null ? new ArrayList<>() : reportItems(InventoryTypeService.getIdFromVid(request.getReportVid()));
    }

    private List<Identifiable> reportItems(Long reportId) {
        List<Identifiable> items = new ArrayList<>();
        for (String vid : sourceVids(reportId)) {
            Identifiable item = InventoryUtils.get(gr, vid);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private List<String> sourceVids(Long reportId) {
        List<String> vids = new ArrayList<>();
        for (MonitoringReportContainer container : gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "reportId", reportId)) {
            vids.add(container.getSourceVid());
        }
        for (MonitoringReportObject object : gr.getMultipleByAttribute(MonitoringReportObject.class, null, "reportId", reportId)) {
            if (!vids.contains(object.getSourceVid())) {
                vids.add(object.getSourceVid());
            }
        }
        return vids;
    }

    /**
     * Keeps the figures of a VMware report as its items stand now: counts of the infrastructure
     * (vCenters, datacenters, clusters, hosts, VMs) for most types, the datastores of its hosts for
     * a datastore report, its protected and unprotected VMs for a protection report. A ransomware
     * report keeps its own figures and is left alone.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void collectData(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = gr.get(MonitoringReport.class, reportId);
            if (report == null || report.getType() == MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY) {
                return;
            }
            gr.removeByAttribute(MonitoringReportSummary.class, null, MonitoringReportSummary.FIELD_REPORT_ID, reportId);
            MonitoringReportSummary summary = MonitoringReportSummary.create(reportId);
            Map<Long, EsxHost> hosts = reportHosts(reportId);
            List<VirtualMachine> vms = hosts.isEmpty() ? new ArrayList<>()
                    : gr.getMultipleByAttribute(VirtualMachine.class, null, "host", new ArrayList<>(hosts.values()));
            if (report.getType() == MonitoringReport.REPORT_TYPE.DATASTORE) {
                Map<Long, Datastore> datastores = new LinkedHashMap<>();
                for (EsxHost host : hosts.values()) {
                    for (Datastore datastore : host.getDatastores()) {
                        datastores.putIfAbsent(datastore.getId(), datastore);
                    }
                }
                summary.addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_COUNT, datastores.size())
                        .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_CAPACITY,
                                datastores.values().stream().mapToLong(Datastore::getCapacity).sum())
                        .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_VM_COUNT, vms.size());
            } else if (report.getType() == MonitoringReport.REPORT_TYPE.PROTECTION) {
                int protectedVms = 0;
                for (VirtualMachine vm : vms) {
                    if (gr.getInstanceCount(JobObject.class, null, "sourceVid", InventoryTypeService.toVid(vm)) > 0) {
                        protectedVms++;
                    }
                }
                summary.setProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.PROTECTED_VMS, (double) protectedVms)
                        .setProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.UNPROTECTED_VMS, (double) (vms.size() - protectedVms));
            } else {
                summary.addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT,
                                hosts.values().stream().map(host -> gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem",
                                        host.getDiscoveryItem())).filter(vc -> vc != null).distinct().count())
                        .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.DC_COUNT,
                                hosts.values().stream().map(EsxHost::getDatacenter).filter(dc -> dc != null).distinct().count())
                        .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT,
                                hosts.values().stream().map(EsxHost::getCluster).filter(cluster -> cluster != null).distinct().count())
                        .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.HOST_COUNT, hosts.size())
                        .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT, vms.size());
            }
            gr.save(summary);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The kept figures of the report, collected first when there are none yet.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public MonitoringVmwareReportSummaryDto getReportSummary(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = (MonitoringReport) InventoryUtils.getExisting(gr, vid);
            MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class, null,
                    MonitoringReportSummary.FIELD_REPORT_ID, report.getId());
            if (summary == null) {
                collectData(report.getId());
                summary = gr.getSingleByAttribute(MonitoringReportSummary.class, null, MonitoringReportSummary.FIELD_REPORT_ID, report.getId());
            }
            MonitoringVmwareReportSummaryDto dto = new MonitoringVmwareReportSummaryDto();
            if (report.getType() == MonitoringReport.REPORT_TYPE.DATASTORE) {
                return dto.setDatastoreCount(summary.getDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_COUNT))
                        .setDatastoreCapacity(summary.getDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_CAPACITY))
                        .setDatastoreVmCount(summary.getDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_VM_COUNT));
            }
            if (report.getType() == MonitoringReport.REPORT_TYPE.PROTECTION) {
                return dto.setProtectedVmCount(summary.getProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.PROTECTED_VMS))
                        .setUnprotectedVmCount(summary.getProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.UNPROTECTED_VMS));
            }
            return dto.setVcCount(summary.getInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT))
                    .setDcCount(summary.getInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.DC_COUNT))
                    .setClusterCount(summary.getInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT))
                    .setHostCount(summary.getInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.HOST_COUNT))
                    .setVmCount(summary.getInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public void deleteReportData(List<Long> idList) throws MonitoringReportServiceIntegrationException {
        try {
            gr.removeByAttribute(MonitoringReportSummary.class, null, MonitoringReportSummary.FIELD_REPORT_ID, idList);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            return monitoringReportDao.getMonitoringReportsBySourceVids(Arrays.asList(request.getSourceVids()), false);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringReportServiceIntegrationException {
        try {
            return monitoringServiceIntegration.getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The points of the counter, each run of aggregateNumber points made one, of their mean values
     * at the date of the run's first point.
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int aggregateNumber)
            throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringLineChartResponse all = monitoringServiceIntegration.getMonitoringLineChartDto(vid, fromDate, toDate, dataPointType, counterType, 0);
            int step = Math.max(1, aggregateNumber);
            List<Double> values = new ArrayList<>();
            List<Long> value1s = new ArrayList<>();
            List<DateTime> dates = new ArrayList<>();
            for (int i = 0; i < all.getValues().size(); i += step) {
                List<Double> run = all.getValues().subList(i, Math.min(i + step, all.getValues().size()));
                List<Long> run1 = all.getValue1s().subList(i, i + run.size());
                values.add(Math.round(run.stream().mapToDouble(Double::doubleValue).average().orElse(0) * 100) / 100.0);
                value1s.add(run1.contains(null) ? null : Math.round(run1.stream().mapToLong(Long::longValue).average().orElse(0)));
                dates.add(all.getDateTimes().get(i));
            }
            return new MonitoringLineChartResponse().setValues(values).setValue1s(value1s).setDateTimes(dates)
                    .setNotEnoughData(all.isNotEnoughData());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringCollectedDataCount(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringReportServiceIntegrationException {
        try {
            return monitoringServiceIntegration.getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Writes the report as PDF (with its HTML) or HTML from its template, or as CSV: its settings,
     * figures and the mean usage of each of its items between the first dates of the request (the
     * report's own dates when none are given).
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        boolean csv = request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV;
        try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(csv)) {
            MonitoringReport report = (MonitoringReport) InventoryUtils.getExisting(gr, request.getReportVid());
            DateTimeZone zone = request.getClientZone() == null ? DateTimeZone.UTC : request.getClientZone();
            String timestamp = RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetimeInTz(zone), LocaleUtils.getTimestampFormat3());
            String reportType = Lang.get("monitoring.report.vmware.report");
            String fileName = RenderingUtils.renderFilename(Lang.get("monitoring.datasecurity.report.filename", new Object[]{reportType, timestamp}), "_");

            MonitoringReportSettingDto setting = getReportSetting(request.getReportVid(), zone);
            setting.setAddedTimestamp(RenderingUtils.prettyDate(setting.getAdded().withZone(zone), LocaleUtils.getTimestampFormat7()))
                    .setTypeTitle(reportType);
            MonitoringVmwareReportSummaryDto summary = getReportSummary(request.getReportVid());
            DateTime from = request.getFromDate1() != null ? request.getFromDate1() : report.getFromDate();
            DateTime to = request.getToDate1() != null ? request.getToDate1() : report.getToDate();
            List<String[]> usage = new ArrayList<>();
            for (Identifiable item : reportItems(report.getId())) {
                String vid = InventoryTypeService.toVid(item);
                usage.add(new String[]{item.getName(), mean(vid, from, to, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE),
                        mean(vid, from, to, MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE),
                        mean(vid, from, to, MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE)});
            }
            if (csv) {
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[]{report.getName(), setting.getAddedTimestamp(), setting.getReportTimeFormat()});
                rows.addAll(usage);
                return new CreateReportResponse(csvReportWriter.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, new ReportCsvSourceDataDto(rows)));
            }
            TemplatingContext context = new TemplatingContext();
            context.putVariable("monitoringReport", new MonitoringVmwareReportInfoDto()
                    .setHeaderInfo(new HeaderInfoDto().setLogo(brandingResolver.getLogoPath()).setTimestamp(timestamp)
                            .setIconPos(ICON_FILE_REPORT).setLine1(report.getName()).setLine2(reportType))
                    .setSettingDto(setting)
                    .setSummaryDto(summary)
                    .setUsage(usage));
            return new CreateReportResponse(pdfHtmlReportWriter.write(fileName, request.getOutputType(),
                    new ReportPdfHtmlSourceDataDto(context, TEMPLATE_VMWARE_REPORT)));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The mean of the hour points of the counter of the item between the dates, "-" when none were
     * collected.
     */
    private String mean(String vid, DateTime from, DateTime to, MonitoringCollectedData.COUNTER_TYPE counterType) throws Exception {
        List<Double> values = monitoringServiceIntegration.getMonitoringLineChartDto(vid, from, to,
                MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counterType, 0).getValues();
        return values.isEmpty() ? "-" : String.valueOf(Math.round(values.stream().mapToDouble(Double::doubleValue).average().orElse(0) * 100) / 100.0);
    }

    /**
     * Mails the report as PDF to its address when it asks for it and mail is set up; the report is
     * made by the integration of its type.
     */
    @Override
    public void sendMailCreatedReport(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = gr.get(MonitoringReport.class, reportId);
            if (report == null || !Boolean.TRUE.equals(report.getIsSentMail()) || report.getEmailAddress() == null
                    || report.getEmailAddress().isBlank() || !emailService.isConfigured()) {
                return;
            }
            boolean ransomware = report.getType() == MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY;
            Map<ReportingConstants.OUTPUT_TYPE, File> files = monitoringReportService.createReport(new CreateMonitoringReportRequest()
                    .setReportVid(InventoryTypeService.toVid(report))
                    .setClientZone(DateTimeZone.UTC)
                    .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
                    .setHvType(ransomware ? CommonConstants.MONITORING_TYPE.RANSOMWARE : CommonConstants.MONITORING_TYPE.VMWARE))
                    .getReport().getTargetFiles();
            FileUtils.deleteQuietly(files.get(ReportingConstants.OUTPUT_TYPE.HTML));
            File pdf = files.get(ReportingConstants.OUTPUT_TYPE.PDF);
            emailService.sendEmail(new SendEmailRequest()
                    .setTo(report.getEmailAddress())
                    .setSubject(report.getName())
                    .setMessage(report.getName())
                    .setAttachments(List.of(new MessageAttachmentInfo(pdf, pdf.getName(), true))));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }
}
