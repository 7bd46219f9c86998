package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to allow operations on OracleRmanDiscoveryItems
 */
@Service
public class OracleRmanDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Get discovery items that are in an intermediate state
     *
     * @return collection of discovery items in an intermediate state
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<OracleRmanDiscoveryItem> getInIntermediateStatuses() throws
            OracleRmanDiscoveryItemServiceException {
        try {
            // The alias "stateInfo" matches the prefix of the "stateInfo.status" path, and the
            // match is against all intermediate states at once. This read runs in its own
            // read-only transaction.
            return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Update the state of an OracleRmanDiscoveryItem
     *
     * @param di             discovery item
     * @param state          state to set
     * @param preserveAlarms if true, preserve any alarms associated with this discovery item
     * @return discovery item
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false)
    public OracleRmanDiscoveryItem setState(OracleRmanDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws
            OracleRmanDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }

            // Every state change resets status to NONE and progress to 0, whether or not the new
            // state is ok.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);

            // Only an ok state clears the alert, applies the pending edit changes and resets the
            // change status. A state that is not ok leaves all three as they were.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);

                // Alarms are cleared only when the state is ok and the caller did not ask to keep
                // them.
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }

            gr.saveAndFlush(di);

            // The message key depends on whether the state is ok, so the success and failure
            // changes log differently.
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "oracle.rman.services.discovery.item.state.change1" : "oracle.rman.services.discovery.item.state.change2", state);

            return di;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Set the status of a OracleRmanDiscoveryItem in a new transaction
     *
     * @param di     discovery item
     * @param status status to set to
     */
    @Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(OracleRmanDiscoveryItem di, StateInfo.STATUS status) throws OracleRmanDiscoveryItemServiceException {
        // This runs with REQUIRES_NEW, so the status change is committed on its own. A later
        // rollback of the caller's transaction does not undo it.
        try {
            di = gr.reattach(di);

            // A null item, or an item already in the requested status, returns without saving or
            // logging. Repeated calls with the same status are therefore no-ops.
            if (di == null || di.getStateInfo().getStatus() == status) {
                return;
            }

            StateInfo stateInfo = di.getStateInfo();
            stateInfo.setStatus(status);

            // Any status other than NONE clears the alert. Setting NONE keeps the existing alert.
            if (StateInfo.STATUS.NONE != status) {
                stateInfo.setAlert(null);
            }

            // Only the state info is saved here, not the whole item.
            gr.saveAndFlush(stateInfo);

            alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.item.status.change", status);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Confirm to proceed
     *
     * @param di              discovery item
     * @param confirmToProceed confirm to proceed value to set
     * @param confirmReason    confirm reason value to set
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setConfirmToProceed(OracleRmanDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON
            confirmReason) throws OracleRmanDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            gr.save(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Get OracleRmanDiscoveryItems by host
     *
     * @param host host
     * @return OracleRmanDiscoveryItems on a host
     */
    public List<OracleRmanDiscoveryItem> getByHost(String host) {
        // No transaction or exception wrapping here, so a lookup failure reaches the caller
        // unwrapped.
        return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, null, "host", host);
    }

    /**
     * Get OracleRmanDiscoveryItems by host and database sid
     *
     * @param host        host
     * @param databaseSid database sid
     * @return OracleRmanDiscoveryItems on a host with a database sid
     */
    public List<OracleRmanDiscoveryItem> getByHostAndDatabaseSid(String host, String databaseSid) {
        return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, null, "host", host, "databaseSid", databaseSid);
    }

    /**
     * Update the last time an OracleRmanDiscoveryItem was viewed
     *
     * @param id ID of OracleRmanDiscoveryItem
     */
    public void updateLastViewed(Long id) throws OracleRmanDiscoveryItemServiceException {
        try {
            // An id that resolves to no item is ignored silently, with nothing saved.
            OracleRmanDiscoveryItem di = InventoryUtils.get(gr,
                    InventoryTypeService.toVid(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Checks that the OS is supported
     *
     * @param isNew     is the discovery item new to check?
     * @param osName    os name
     * @param osVersion os version
     * @throws OsNotSupportedException                 the os is not supported
     * @throws BelowSupportedServerVersionException    the os is below the minimum supported version allowed to
     *                                                 discover
     * @throws AboveSupportedServerVersionException    the os is above the maximum supported version allowed to
     *                                                 discover
     */
    public void checkSupportedOs(boolean isNew, String osName, String osVersion) throws OsNotSupportedException,
            AboveSupportedServerVersionException, BelowSupportedServerVersionException {
        // The OS name is checked before any version, so an unsupported OS always raises
        // OsNotSupportedException, even when its version is also out of range.
        if (!OracleRmanUtils.isSupportedOs(osName)) {
            throw new OsNotSupportedException(osName);
        }

        // Only new items fail when above the maximum supported version
        if (isNew && OracleRmanUtils.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
            throw new AboveSupportedServerVersionException(osName);
        }

        // Unlike the maximum, the minimum version applies to new and existing items alike.
        if (OracleRmanUtils.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
            throw new BelowSupportedServerVersionException(osName);
        }
    }

}
