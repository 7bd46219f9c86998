package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the state and the flags of VMware discovery items, each in its own transaction.
 */
@Service
public class VmwareDiscoveryItemService {

    /**
     * The setting that turns the discovery of vSphere tags off.
     */
    public static final String SKIP_TAG_DISCOVERY_SETTING = "system.vmware.skip.tag.discovery";

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The discovery item of the vCenter or ESXi host address, ignoring case; null when none is
     * stored.
     */
    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getByHost(String host) throws VmwareDiscoveryItemServiceException {
        try {
            return gr.getSingleByAttribute(VmwareDiscoveryItem.class, Restriction.ignoreCaseEq(), "host", host);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Whether vSphere tags are left out of the discovery of the item, as the settings say.
     */
    public boolean isSkipTagDiscovery(VmwareDiscoveryItem di) {
        return Boolean.TRUE.equals(settingsService.getBooleanValue(SKIP_TAG_DISCOVERY_SETTING, false));
    }

    /**
     * Sets the state and resets status and progress. An OK state also clears the alert, marks
     * pending changes as applied and, unless isPreserveAlarm, clears the item's alarms except
     * those of the preserveAlarms classes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VmwareDiscoveryItem setState(VmwareDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class<?>... preserveAlarms)
            throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!isPreserveAlarm) {
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "vmware.services.discovery.item.state.change1" : "vmware.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Does nothing when the status is unchanged; any status but NONE clears the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(VmwareDiscoveryItem di, StateInfo.STATUS status) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null || di.getStateInfo().getStatus() == status) {
                return;
            }
            StateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);
            if (StateInfo.STATUS.NONE != status) {
                stateInfo.setAlert(null);
            }
            gr.saveAndFlush(stateInfo);
            alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Stores the progress of the running refresh.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateProgress(StateInfo stateInfo, int progress) throws VmwareDiscoveryItemServiceException {
        try {
            StateInfo local = gr.reattach(stateInfo);
            local.setProgress(progress);
            gr.save(local);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setType(VmwareDiscoveryItem di, VmwareDiscoveryItem.TYPE type) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setType(type);
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(VmwareDiscoveryItem di, boolean confirmToProceed) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed);
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setEsx5plusIsManagedByVcAlarmShown(VmwareDiscoveryItem di, boolean shown) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setEsx5plusIsManagedByVcAlarmShown(shown);
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Stores the edition keys of the licenses that the host reported, sorted and comma separated.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setLicensedEditions(VmwareDiscoveryItem di, Set<String> editions) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setLicensedEditions(editions == null || editions.isEmpty() ? null : String.join(",", new TreeSet<>(editions)));
            gr.save(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }
}
