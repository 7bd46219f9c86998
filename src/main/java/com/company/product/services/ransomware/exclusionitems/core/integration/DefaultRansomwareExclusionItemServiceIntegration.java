/*
 * Backup-repository implementation of the exclusion integration. For a parent repository it
 * fetches the repository's backup objects and builds a map from each object's VID to its name.
 * Objects already in the excluded list, and objects that are not accessible, are left out. It
 * names the backup repository as its only parent source type and maps no VID to a discovery item.
 */
package com.company.product.services.ransomware.exclusionitems.core.integration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.exclusionitems.RansomwareExclusionItemServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultRansomwareExclusionItemServiceIntegration
        implements RansomwareExclusionItemServiceIntegration {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected BackupObjectService backupObjectService;

    @Override
    public Map<String, String> collectChildInfo(final Identifiable parent,
            final List<String> excludedVidList) throws RansomwareExclusionItemServiceException {
        // Keys are VIDs and values are display names; an empty repository yields an empty map
        // rather than null.
        final Map<String, String> map = new HashMap<>();
        try {
            // The cast assumes the parent is a BackupRepository; any other type throws
            // ClassCastException, which the catch below wraps.
            final List<BackupObject> candidateList =
                    backupObjectService.getByRepository((BackupRepository) parent, null, true);
            for (final BackupObject bo : candidateList) {
                final String vid = InventoryTypeService.toVid(bo);
                // skip already excluded and inaccessible objects
                if (excludedVidList.contains(vid) || !bo.isAccessible()) {
                    continue;
                }
                map.put(vid, bo.getName());
            }
            return map;
        } catch (final Throwable t) {
            // Every Throwable, including errors and the cast failure, reaches the caller as
            // RansomwareExclusionItemServiceException.
            throw new RansomwareExclusionItemServiceException(t);
        }
    }

    @Override
    public List<String> getParentSourceType() {
        final List<String> result = new ArrayList<>();
        // The only parent type this integration handles, which matches the cast in
        // collectChildInfo.
        result.add(ResourceConstants.TYPE.BACKUP_REPOSITORY.getValue());
        return result;
    }

    @Override
    public String getDiscoveryItemVid(final String vid)
            throws RansomwareExclusionItemServiceException {
        // Always null, whatever VID is passed.
        return null;
    }
}
