package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tells whether the vCenter or ESXi host that a discovery item connects to is already in the
 * inventory: a vCenter by its instance uuid, a host by its hardware uuid. For a vCenter it also
 * finds the standalone hosts of the inventory that the vCenter now manages.
 */
@Component
public class VmwareUniquenessDetector {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private EsxHostService esxHostService;

    @Transactional(readOnly = true)
    public UniquenessAssessmentResult isVcOrEsxUnique(ServiceInstance si, VmwareDiscoveryItem di)
            throws RemoteException, EsxHostServiceException, VirtualCenterServiceException {
        AboutInfo about = si.getAboutInfo();
        boolean inVcMode = StringUtils.contains(about.getFullName().toLowerCase(), VmwareConstants.VC_FINGERPRINTS);
        List<Datacenter> datacenters = new ArrayList<>();
        collectDatacenters(si.getRootFolder(), datacenters);

        if (inVcMode) {
            return assessVc(about, di, datacenters);
        }
        return assessEsx(di, datacenters);
    }

    private UniquenessAssessmentResult assessVc(AboutInfo about, VmwareDiscoveryItem di, List<Datacenter> datacenters)
            throws RemoteException, EsxHostServiceException, VirtualCenterServiceException {
        UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
        VmwareDiscoveryItem existingDi = null;
        // without an instance uuid only the discovery item's own vCenter can be recognized
        List<VirtualCenter> candidates = about.getInstanceUuid() == null
                ? (di.getId() == null ? new ArrayList<>() : virtualCenterService.getAllWithDiscoveryItem(di))
                : virtualCenterService.getByInstanceUuid(about.getInstanceUuid());
        for (VirtualCenter vc : candidates) {
            VmwareDiscoveryItem vcDi = gr.reattach(vc).getDiscoveryItem();
            if (isSame(vcDi, di)) {
                result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
                existingDi = null;
                break;
            }
            result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
            existingDi = vcDi;
        }

        Map<String, EsxMergeInfo> toMerge = new HashMap<>();
        for (Datacenter datacenter : datacenters) {
            for (HostSystem hostSystem : collectHosts(datacenter)) {
                String uuid = hardwareUuid(hostSystem);
                if (uuid == null) {
                    continue;
                }
                for (EsxHost host : esxHostService.getByUuid(uuid)) {
                    EsxHost local = gr.reattach(host);
                    VmwareDiscoveryItem hostDi = local.getDiscoveryItem();
                    // only hosts added on their own are merged; a host of another vCenter stays there
                    if (local.getVirtualCenter() == null && !isSame(hostDi, di)) {
                        toMerge.put(hostSystem.getMOR().getValue(), new EsxMergeInfo(local, hostDi, hostSystem));
                    }
                }
            }
        }
        return new UniquenessAssessmentResult(result, existingDi, datacenters, toMerge);
    }

    private UniquenessAssessmentResult assessEsx(VmwareDiscoveryItem di, List<Datacenter> datacenters)
            throws RemoteException, EsxHostServiceException {
        UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
        VmwareDiscoveryItem existingDi = null;
        for (Datacenter datacenter : datacenters) {
            for (HostSystem hostSystem : collectHosts(datacenter)) {
                String uuid = hardwareUuid(hostSystem);
                if (uuid == null) {
                    continue;
                }
                for (EsxHost host : esxHostService.getByUuid(uuid)) {
                    VmwareDiscoveryItem hostDi = gr.reattach(host).getDiscoveryItem();
                    if (isSame(hostDi, di)) {
                        return new UniquenessAssessmentResult(UniquenessAssessmentResult.RESULT.MATCH_FOUND, null,
                                datacenters, new HashMap<>());
                    }
                    result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
                    existingDi = hostDi;
                }
            }
        }
        if (result == UniquenessAssessmentResult.RESULT.NOTHING_FOUND && di.getId() != null && ownsAnyHost(di, datacenters)) {
            // a host that reports no hardware uuid is recognized by its MOR id among the item's own hosts
            result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
        }
        return new UniquenessAssessmentResult(result, existingDi, datacenters, new HashMap<>());
    }

    private boolean ownsAnyHost(VmwareDiscoveryItem di, List<Datacenter> datacenters) throws RemoteException, EsxHostServiceException {
        List<String> storedMorIds = new ArrayList<>();
        for (EsxHost host : esxHostService.getByDi(di)) {
            storedMorIds.add(host.getMorId());
        }
        for (Datacenter datacenter : datacenters) {
            for (HostSystem hostSystem : collectHosts(datacenter)) {
                if (hardwareUuid(hostSystem) == null && storedMorIds.contains(hostSystem.getMOR().getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSame(VmwareDiscoveryItem one, VmwareDiscoveryItem two) {
        return one != null && two != null && Objects.equals(one.getId(), two.getId());
    }

    private static String hardwareUuid(HostSystem hostSystem) {
        HostHardwareInfo hardware = hostSystem.getHardware();
        return hardware == null || hardware.getSystemInfo() == null ? null : hardware.getSystemInfo().getUuid();
    }

    /**
     * The datacenters below the folder, at any depth of folders.
     */
    private static void collectDatacenters(Folder folder, List<Datacenter> datacenters) throws RemoteException {
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof Datacenter) {
                datacenters.add((Datacenter) child);
            } else if (child instanceof Folder) {
                collectDatacenters((Folder) child, datacenters);
            }
        }
    }

    /**
     * The hosts of the datacenter, in clusters, standalone or in host folders.
     */
    private static List<HostSystem> collectHosts(Datacenter datacenter) throws RemoteException {
        List<HostSystem> hosts = new ArrayList<>();
        collectHosts(datacenter.getHostFolder(), hosts);
        return hosts;
    }

    private static void collectHosts(Folder folder, List<HostSystem> hosts) throws RemoteException {
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof ComputeResource) {
                HostSystem[] computeHosts = ((ComputeResource) child).getHosts();
                if (computeHosts != null) {
                    hosts.addAll(List.of(computeHosts));
                }
            } else if (child instanceof HostSystem) {
                hosts.add((HostSystem) child);
            } else if (child instanceof Folder) {
                collectHosts((Folder) child, hosts);
            }
        }
    }
}
