package com.company.product.services.util.storage.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The folders where services keep their files, under userdata. A folder is registered once by
 * name: a global folder is shared by all tenants (userdata/&lt;name&gt;), any other exists per
 * tenant (userdata/&lt;name&gt; for the master, userdata/tenants/&lt;tid&gt;/&lt;name&gt; for a
 * tenant). A folder looked up without registration is a per-tenant one, made when missing.
 */
@Service
public class StorageFolderService {

    static final String ROOT = "userdata";
    static final String TENANTS = "tenants";
    public static final String TEMP = "temp";

    /**
     * Registered folder names, each with whether it is global.
     */
    private final Map<String, Boolean> folders = new ConcurrentHashMap<>();
    private final Map<String, Boolean> autoCreate = new ConcurrentHashMap<>();

    /**
     * Registers a folder.
     *
     * @param create whether the folder is made when it is looked up and missing
     * @param global whether all tenants share the folder
     */
    public void register(String name, boolean create, boolean global) throws StorageFolderServiceException {
        Boolean known = folders.putIfAbsent(name, global);
        if (known != null && known != global) {
            throw new StorageFolderServiceException("Storage folder " + name + " is already registered as " + (known ? "global" : "per tenant"));
        }
        autoCreate.put(name, create);
    }

    /**
     * The folder of the current tenant.
     */
    public File getFolder(String name) throws StorageFolderServiceException {
        return getFolder(name, MultitenancyInfoService.getTenantIdentifier());
    }

    /**
     * The folder of the given tenant (the master's for a global folder).
     */
    public File getFolder(String name, String tenantId) throws StorageFolderServiceException {
        boolean global = Boolean.TRUE.equals(folders.get(name));
        File folder = global || tenantId == null || MultitenancyInfoService.isMasterTenant(tenantId)
            ? new File(ROOT, name)
            : new File(new File(new File(ROOT, TENANTS), tenantId), name);
        if (autoCreate.getOrDefault(name, Boolean.TRUE) && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new StorageFolderServiceException("Cannot create storage folder " + folder.getAbsolutePath());
        }
        return folder;
    }

    public File getTempFolder() throws StorageFolderServiceException {
        return getFolder(TEMP);
    }
}
