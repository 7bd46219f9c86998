package com.company.product.services.transporter.core.universal;

import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.vme.transporter.core.model.VmeDeploymentInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds, deploys and edits universal transporters: those installed on the host of an inventory
 * item (a Hyper-V host, a physical machine, a Proxmox or VME host), tied to it by deployment
 * info.
 */
@Service
public class UniversalTransporterService extends AbstractManageTransporterOperation {

    /**
     * Registers the transporter found installed on the item's host; it is discovered afterwards.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse add(AddUniversalTransporterRequest request) throws TransporterServiceException {
        return create(request, StateInfo.createAfterInitialCreationState(), request.getPreSharedKey(), true);
    }

    /**
     * Registers a transporter to be deployed on the item's host; the discovery that follows
     * deploys it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse deploy(DeployUniversalTransporterRequest request) throws TransporterServiceException {
        return create(request, StateInfo.createAfterInitialDeploymentState(), null, false);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse update(UpdateUniversalTransporterRequest request) throws TransporterServiceException {
        return super.update(request);
    }

    private EditTransporterResponse create(AddTransporterRequest request, StateInfo stateInfo, String key, boolean raiseAddedEvent)
            throws TransporterServiceException {
        try {
            assertCanAdd();
            TransporterHost th = new TransporterHost()
                    .setType(TransporterHost.TYPE.UNIVERSAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateStartTime(request.getDisableDebugLoggingDateStartTime())
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                    .setIsProxyTransporter(request.getProxyTransporter())
                    .setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability())
                    .setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability())
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getMonitorAddressChanges())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setStateInfo(stateInfo)
                    .setRuntimeInfo(new RuntimeInfo().setKey(key))
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            updateDeploymentInfo(th, request);
            th.applyEditChanges();
            th = gr.save(th);
            alerter.l7info("services.transporter.created", th.getName(), th.toString());
            if (raiseAddedEvent) {
                alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            }
            return new EditTransporterResponse(th);
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Ties the transporter to the item the request names. Deployment info that the transporter
     * already has for that kind of item gets the item added; a transporter may serve several
     * kinds at once.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof AddUniversalTransporterRequest) {
            AddUniversalTransporterRequest r = (AddUniversalTransporterRequest) request;
            apply(th, r.getHypervHost(), r.getPhysicalMachine(), r.getProxmoxHost(), r.getVmeHost());
        } else if (request instanceof UpdateUniversalTransporterRequest) {
            UpdateUniversalTransporterRequest r = (UpdateUniversalTransporterRequest) request;
            apply(th, r.getHypervHost(), r.getPhysicalMachine(), r.getProxmoxHost(), r.getVmeHost());
        } else if (request instanceof DeployUniversalTransporterRequest) {
            DeployUniversalTransporterRequest r = (DeployUniversalTransporterRequest) request;
            apply(th, r.getHypervHost(), r.getPhysicalMachine(), r.getProxmoxHost(), r.getVmeHost());
        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }

    private void apply(TransporterHost th, com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost hypervHost,
            com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine physicalMachine,
            com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost proxmoxHost,
            com.company.product.hypervisors.vme.discovery.core.model.VmeHost vmeHost) {
        if (hypervHost != null) {
            if (th.getHypervDeploymentInfo() == null) {
                th.setHypervDeploymentInfo(new HypervDeploymentInfo().setHypervHosts(new ArrayList<>(List.of(hypervHost))));
            } else if (th.getHypervDeploymentInfo().getHypervHosts().stream().noneMatch(h -> h.getId().equals(hypervHost.getId()))) {
                th.getHypervDeploymentInfo().getHypervHosts().add(hypervHost);
            }
        }
        if (physicalMachine != null && th.getPhysicalDeploymentInfo() == null) {
            th.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo().setPhysicalMachine(physicalMachine));
        }
        if (proxmoxHost != null) {
            if (th.getProxmoxDeploymentInfo() == null) {
                th.setProxmoxDeploymentInfo(new ProxmoxDeploymentInfo());
            }
            th.getProxmoxDeploymentInfo().addProxmoxHost(proxmoxHost);
        }
        if (vmeHost != null) {
            if (th.getVmeDeploymentInfo() == null) {
                th.setVmeDeploymentInfo(new VmeDeploymentInfo());
            }
            th.getVmeDeploymentInfo().addVmeHost(vmeHost);
        }
    }
}
