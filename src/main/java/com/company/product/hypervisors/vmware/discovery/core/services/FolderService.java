package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the folders that discovery finds (of datacenters, hosts and VMs) and looks them up.
 * A folder's uuid is its MOR id.
 */
@Service("VmwareFolderService")
public class FolderService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Creates or updates the folder, found by its MOR id under the datacenter of the context (or
     * under its vCenter for a folder above the datacenters), marks it accessible and stamps it
     * with the time of the refresh.
     *
     * @param parent the folder holding this one; null for a folder at the top of its tree
     */
    @Transactional
    public Folder store(DiscoveryContext context, Folder parent, com.vmware.vim25.mo.Folder vmwareFolder,
            VmwareConstants.FOLDER_TYPE type) throws FolderServiceException {
        try {
            String morId = vmwareFolder.getMOR().getValue();
            Datacenter datacenter = context.getDatacenter() == null ? null : gr.reattach(context.getDatacenter());
            VirtualCenter vc = context.getVirtualCenter() == null ? null : gr.reattach(context.getVirtualCenter());

            Folder folder = datacenter != null
                    ? gr.getSingleByAttribute(Folder.class, null, "datacenter", datacenter, "morId", morId)
                    : gr.getSingleByAttribute(Folder.class, null, "virtualCenter", vc, "datacenter", null, "morId", morId);
            if (folder == null) {
                folder = new Folder()
                        .setMorId(morId)
                        .setAdded(context.getTimestamp());
            }
            folder.setUuid(morId)
                    .setName(vmwareFolder.getName())
                    .setType(type)
                    .setDatacenter(datacenter)
                    .setVirtualCenter(vc)
                    .setFolder(parent == null ? null : gr.reattach(parent))
                    .setUpdated(context.getTimestamp());
            folder.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Folder getByUuidAndVirtualCenter(String uuid, VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getSingleByAttribute(Folder.class, null, "uuid", uuid, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Every folder of the vCenter, those of its datacenters included.
     */
    @Transactional(readOnly = true)
    public List<Folder> getByVc(VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * The folders directly in the folder.
     */
    @Transactional(readOnly = true)
    public List<Folder> getFolderContents(Folder folder) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * The number of items (folders, datacenters, clusters, hosts and VMs) directly in the folder.
     */
    @Transactional(readOnly = true)
    public int countDescendants(Folder folder) throws FolderServiceException {
        try {
            int count = gr.getInstanceCount(Folder.class, null, "folder", folder);
            count += gr.getInstanceCount(Datacenter.class, null, "folder", folder);
            count += gr.getInstanceCount(Cluster.class, null, "folder", folder);
            count += gr.getInstanceCount(EsxHost.class, null, "folder", folder);
            count += gr.getInstanceCount(VirtualMachine.class, null, "folder", folder);
            return count;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Reads the folder again from its vCenter: its name, or that it is gone.
     */
    public void refreshVmFolder(Folder folder) throws FolderServiceException {
        ServiceInstance si = null;
        try {
            VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(folder).getDiscoveryItem();
                }
            });
            si = VmwareUtils.createServiceInstance(gr, di);
            com.vmware.vim25.mo.Folder vmwareFolder = new com.vmware.vim25.mo.Folder(si.getServerConnection(),
                    VmwareUtils.mor(folder.getMorId(), "Folder"));
            String name;
            Hierarchical.CONDITION condition;
            try {
                name = vmwareFolder.getName();
                condition = Hierarchical.CONDITION.NORMAL;
            } catch (RuntimeException e) {
                if (!(e.getCause() instanceof ManagedObjectNotFound)) {
                    throw e;
                }
                name = null;
                condition = Hierarchical.CONDITION.NOT_FOUND;
            }
            final String refreshedName = name;
            final Hierarchical.CONDITION refreshedCondition = condition;
            gr.write(() -> {
                Folder local = gr.reattach(folder);
                if (refreshedName != null) {
                    local.setName(refreshedName);
                }
                local.setCondition(refreshedCondition);
                local.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(local);
            });
            alerter.l7info("vmware.services.discovery.folder.refreshed", folder.getName(), refreshedCondition);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Removes the folders of the ids; ids that no longer resolve are skipped. Folders inside
     * others of the list go first.
     */
    @Transactional
    public void remove(Collection<Long> ids) throws FolderServiceException {
        try {
            List<Folder> folders = new ArrayList<>();
            for (Long id : ids) {
                Folder folder = gr.get(Folder.class, id);
                if (folder != null) {
                    folders.add(folder);
                }
            }
            folders.sort((a, b) -> Integer.compare(depth(b), depth(a)));
            removeInOrder(folders);
        } catch (FolderServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Removes the folders in the order given; children must come before their parents.
     */
    @Transactional
    public void removeInOrder(List<Folder> folders) throws FolderServiceException {
        try {
            for (Folder folder : folders) {
                Folder local = gr.reattach(folder);
                if (local != null) {
                    gr.remove(local);
                }
            }
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Removes every folder of the datacenter, children first.
     */
    @Transactional
    public void removeAllByDatacenter(Datacenter datacenter) throws FolderServiceException {
        try {
            List<Folder> folders = new ArrayList<>(gr.getMultipleByAttribute(Folder.class, null, "datacenter", datacenter));
            folders.sort((a, b) -> Integer.compare(depth(b), depth(a)));
            removeInOrder(folders);
        } catch (FolderServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    private static int depth(Folder folder) {
        int depth = 0;
        for (Folder f = folder.getFolder(); f != null; f = f.getFolder()) {
            depth++;
        }
        return depth;
    }
}
