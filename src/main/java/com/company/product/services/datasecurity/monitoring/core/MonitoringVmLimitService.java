/*
 * Enforces a cap on monitored VMs under a FREE licence type: at most FREE_MONITORED_VM_LIMIT (10)
 * distinct vids starting with "VM-" may be monitored, and any other licence type has no cap. The
 * current monitored set is rebuilt on each call from all MonitoringObject records read through the
 * resolver. checkSelection validates a whole selection up front and throws
 * MonitoringServiceException. newBudget returns a VmBudget that a caller consults per vid with
 * admit, records with added, and ends with reportSkipped, which raises a licensing warning alarm
 * if any vid was refused.
 */
package com.company.product.services.datasecurity.monitoring.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.MonitoringVmLimitReachedAlarm;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringVmLimitService {
    public static final int FREE_MONITORED_VM_LIMIT = 10;
    
    private static final String VM_VID_PREFIX = "VM-";
        
    @Autowired
    private LicensingService licensingService;
    
    @Autowired
    private GenericResolver gr;
    
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    
    public boolean isLimited() {
        return licensingService.getLicenseType() == LicensingConstants.TYPE.FREE;
    }
    
    public static boolean isVm(String vid) {
        return vid != null && vid.startsWith(VM_VID_PREFIX);
    }
    
    public Set<String> getMonitoredVmVids() {
        Set<String> vids = new HashSet<>();
        for (MonitoringObject object : gr.getAll(MonitoringObject.class)) {
            if (isVm(object.getSourceVid())) {
                vids.add(object.getSourceVid());
            }
        }
        return vids;
    }
    
    /**
     * With no cap the budget tracks nothing and admits every vid. Otherwise the list keeps
     * duplicates so the budget counts objects per vid, then leavingVids are subtracted, e.g.
     * [VM-1, VM-1, VM-2] minus [VM-2] leaves {VM-1=2}, one distinct VM.
     */
    public VmBudget newBudget(Collection<String> leavingVids) {
        if (!isLimited()) {
            return new VmBudget(null, this::reportSkippedVms);
        }
        List<String> monitored = new ArrayList<>();
        for (MonitoringObject object : gr.getAll(MonitoringObject.class)) {
            if (isVm(object.getSourceVid())) {
                monitored.add(object.getSourceVid());
            }
        }
        VmBudget budget = new VmBudget(monitored, this::reportSkippedVms);
        budget.removed(leavingVids);
        return budget;
    }
    
    /**
     * Passes when at most 10 VM vids are selected, or when every selected VM is already monitored:
     * 12 selected, all already monitored, passes, while 11 with one new VM throws. Non-VM vids are
     * ignored.
     */
    public void checkSelection(Iterable<String> selectedVids) throws MonitoringServiceException {
        if (!isLimited()) {
            return;
        }
        final Set<String> selectedVms = new HashSet<>();
        for (final String vid : selectedVids) {
            if (isVm(vid)) {
                selectedVms.add(vid);
            }
        }
        if (selectedVms.size() > FREE_MONITORED_VM_LIMIT) {
            final Set<String> monitoredVmVids = getMonitoredVmVids();
            if (!monitoredVmVids.containsAll(selectedVms)) {
                throw new MonitoringServiceException(Lang.get("monitoring.service.free.vm.limit.reached"));
            }
        }
    }
    
    public void reportSkippedVms() {
        alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new MonitoringVmLimitReachedAlarm());
    }

    public static final class VmBudget {

        private final Map<String, Integer> monitored;
        private final Runnable onSkipped;

        private boolean skipped;

        /**
         * monitored must be assigned before the forEach, because added does nothing while the map
         * is null.
         */
        public VmBudget(Collection<String> monitoredVids, Runnable onSkipped) {
            this.onSkipped = onSkipped;
            if (monitoredVids == null) {
                monitored = null;
            } else {
                monitored = new HashMap<>();
                monitoredVids.forEach(this::added);
            }
        }

        /**
         * Does not record the vid, so callers call added after admitting. The cap counts distinct
         * keys: with 10 tracked, a new vid is refused and sets skipped, while a tracked one still
         * passes.
         */
        public boolean admit(String vid) {
            if (monitored == null || monitored.containsKey(vid)) {
                return true;
            }
            if (monitored.size() >= FREE_MONITORED_VM_LIMIT) {
                skipped = true;
                return false;
            }
            return true;
        }

        public void added(String vid) {
            if (monitored != null) {
                monitored.merge(vid, 1, Integer::sum);
            }
        }

        /**
         * Each present count drops by one and the key is removed instead of reaching zero, freeing
         * a slot; unknown vids are ignored.
         */
        public void removed(Collection<String> vids) {
            if (monitored != null) {
                vids.forEach(v -> monitored.computeIfPresent(v, (k, c) -> c > 1 ? c - 1 : null));
            }
        }

        /**
         * Runs the callback only if admit refused some vid; the flag is never cleared.
         */
        public void reportSkipped() {
            if (skipped) {
                onSkipped.run();
            }
        }
    }
}
