package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import java.util.List;

/**
 * The iSCSI targets that a virtual mount session of a recovery point mounted on a host, kept so that they are
 * unmounted when the session is cleaned up. Read back from the JSON stored on the volatile object.
 */
public class MountedTargetsVolatileObjectInfo extends AbstractVolatileObjectInfo {

    /**
     * The host that the targets were mounted on.
     */
    public static class Destination {
        private TransporterHostInfo info;

        public TransporterHostInfo getInfo() {
            return info;
        }
    }

    private PluginBackupDataStorage repository;
    private String backupUuid;
    private String savepointUuid;
    private Destination destination;
    private String portal;
    private List<String> portals;
    private List<String> targetsMounted;
    private List<String> targetsPrepared;

    public PluginBackupDataStorage getRepository() {
        return repository;
    }

    public String getBackupUuid() {
        return backupUuid;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public Destination getDestination() {
        return destination;
    }

    public String getPortal() {
        return portal;
    }

    public List<String> getPortals() {
        return portals;
    }

    public List<String> getTargetsMounted() {
        return targetsMounted;
    }

    public List<String> getTargetsPrepared() {
        return targetsPrepared;
    }
}
