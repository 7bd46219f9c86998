package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the operations that add and edit transporters of one kind. Subclasses create their
 * transporters and keep their deployment info up to date.
 */
public abstract class AbstractManageTransporterOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    /**
     * No transporter may be added while the licence is expired.
     */
    protected void assertCanAdd() throws TransporterServiceException {
        if (licensingService.isExpiredLicense()) {
            throw new TransporterServiceException(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Edits the transporter that the request names by id. The connection settings are kept as
     * edit to confirm by the next discovery.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse update(AddTransporterRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = gr.get(TransporterHost.class, request.getId());
            if (th == null) {
                throw new TransporterServiceException(Lang.get("services.inventory.cannot.find", String.valueOf(request.getId())));
            }
            th.setName(request.getName())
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
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getMonitorAddressChanges())
                    .setIsProxyTransporter(request.getProxyTransporter());
            if (request.getType() != null) {
                th.setType(request.getType());
            }
            // The discoveries give the capabilities only where they found a physical agent; else the stored ones stay.
            if (request.getAllowRepositoryManagementCapability() != null) {
                th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            }
            if (request.getAllowVmwarevSphereCapability() != null) {
                th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
            }
            updateDeploymentInfo(th, request);
            th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th = gr.save(th);
            alerter.l7info("services.transporter.updated", th.getName(), th.toString());
            return new EditTransporterResponse(th);
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Applies the deployment info that the request carries to the transporter.
     */
    protected abstract void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException;
}
