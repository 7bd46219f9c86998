/*
 * Deletes stored ransomware scan logs when the savepoints, backup objects or repositories they
 * refer to are removed. At startup the service registers itself with the ransomware-detection
 * alerter so that its EventListener methods are called. Each handler reads savepoint ids or a
 * repository UUID from its event, returns early when there is nothing to delete, and otherwise
 * calls the storage service. Failures are reported through the same alerter and not rethrown.
 */
package com.company.product.services.ransomware.scanlog.core;

import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RansomwareScanLogEventHandlingService {
    
    /**
     * The same alerter is used for listener registration in init and for the warnings and errors
     * below.
     */
    @Autowired
    @Qualifier(value = "AlerterRansomwareDetection")
    private Alerter alerter;
    
    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;
    
    /**
     * Runs once after injection, so alerter is already set; it passes this instance to the
     * alerter's listener registration, which is how the handlers below get reached.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }
    
    @EventListener
    private void onSavepointRemovedEvent(SavepointRemovedEvent event) {
        // Only this handler warns about an empty id list; the other savepoint-based handlers
        // return silently.
        List<Long> spIds = event.getSpIdList();
        if (spIds == null || spIds.isEmpty()) {
            alerter.warn("Savepoint removal event received with empty spIds list");
            return;
        }
        
        try {
            // Any throwable, errors included, is reported and swallowed, so a failed delete does
            // not propagate out of the handler to the code that raised the event.
            ransomwareScanLogStorageService.deleteLogsForSavepoints(spIds);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }
    
    @EventListener
    private void onSavepointBulkRemovedEvent(SavepointBulkRemovedEvent event) {
        List<Long> spIds = event.getSpIds();
        if (spIds == null || spIds.isEmpty()) {
            return;
        }
        
        try {
            ransomwareScanLogStorageService.deleteLogsForSavepoints(spIds);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }
    
    @EventListener
    private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event) {
        List<Long> spIds = event.getSavepointIdList();
        if (spIds == null || spIds.isEmpty()) {
            return;
        }
        
        try {
            ransomwareScanLogStorageService.deleteLogsForSavepoints(spIds);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }
    
    @EventListener
    private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event) {
        // Skipped when this removal comes before a repository removal; logs for that repository
        // are then deleted by UUID in onBackupRepositoryRemovedEvent, provided that event carries
        // a UUID.
        if (event.isBeforeRepositoryRemoval()) {
            return;
        }
        
        List<Long> spIds = event.getSavepointIdList();
        if (spIds == null || spIds.isEmpty()) {
            return;
        }
        
        try {
            ransomwareScanLogStorageService.deleteLogsForSavepoints(spIds);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }
    
    @EventListener
    private void onBackupRepositoryRemovedEvent(BackupRepositoryRemovedEvent event) {
        String uuid = event.getBackupRepositoryUuid();
        // A null or empty UUID deletes nothing.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        
        try {
            ransomwareScanLogStorageService.deleteLogsByRepository(uuid);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }
    
}
