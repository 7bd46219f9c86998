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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        Map<Long, EsxHost> hosts = new LinkedHashMap<>();
        for (Identifiable item : reportItems(request)) {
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
        List<Identifiable> items = new ArrayList<>();
        if (request.getReportVid() == null) {
            return items;
        }
        for (String vid : sourceVids(InventoryTypeService.getIdFromVid(request.getReportVid()))) {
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
}
