/*
 * Deletes old events in every enabled local tenant and in the master. The age limit is a
 * configured number of days. run loops over the tenant ids and, for each one, runs killExpired
 * through runAsSystemNoException with that id. killExpired reads the retention setting, computes a
 * cutoff date, removes older events through EventService, and logs the start, the cutoff and the
 * result through the alerter.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KillExpiredEventsOperation {
    
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;
    @Autowired private MultitenancyInfoService multitenancyInfoService;
    @Autowired private EventService eventService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    
    public void run() {
        
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        
        for (String tid: tenants.keySet()) {
            try {
                new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        killExpired();
                        return null;
                    }
                }.runAsSystemNoException(tid);
            } catch (Throwable t) {
                // Deliberately not rethrown, so the remaining tenants are still processed.
                alerter.error(t);
            }
        }
        
    }
    
    private void killExpired() throws Exception {
        
        alerter.l7info("services.event.killing.starts");
        
        String daysStr = settingsService.getValue("system.events.store.days");
        
        // A missing or non-numeric setting throws NumberFormatException here, ending this tenant's
        // cleanup before anything is removed.
        int ttlDays = Integer.valueOf(daysStr);
        // The cutoff is relative to now: with 30 days, anything older than the same instant 30
        // days ago is removed.
        DateTime killAllBefore = new DateTime().minusDays(ttlDays);
        
        alerter.l7info("services.event.killing.continues", killAllBefore);
        
        long started = System.currentTimeMillis();
        int removed = eventService.removeOlderThan(killAllBefore);
        // Elapsed time is integer-divided into whole seconds, so 2500 ms is logged as 2.
        alerter.l7info("services.event.killing.done", removed, (System.currentTimeMillis() - started)/1000);
    }
}
