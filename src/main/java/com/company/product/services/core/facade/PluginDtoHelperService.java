/*
 * Converts server-side model objects into plugin API DTOs and enums: hypervisor, recovery,
 * repository, data storage, device and job types, transporter hosts with an optional proxy, backup
 * repositories, credentials, tape backup locations and NAS info requests. It also maps plugin
 * resource types back to server types for each hypervisor. Every member is static and holds no
 * state, so calls need no order. The GenericResolver overloads first run the plain conversion,
 * then resolve a proxy transporter from deployment info and attach it through
 * toTransporterHostProxyInfo. The general transporter host conversions finish with
 * populateTransporterHostInfo to set fields their constructors do not take, and enum values with
 * no mapping raise FeatureNotSupportedException.
 */
package com.company.product.services.core.facade;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.plugin.Office365PluginDtoHelperService;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.plugin.PhysicalPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.backup.repository.S3VendorTarget;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, but since no member needs an instance, callers can equally use
 * the class name directly.
 */
@Service
public class PluginDtoHelperService
{
    /**
     * Maps a server hypervisor type onto the plugin type that selects the matching plugin. NONE
     * becomes UNIVERSAL, the only case whose name changes. A null value throws
     * NullPointerException from the switch itself, and any constant without a case raises
     * FeatureNotSupportedException.
     */
    public static PluginConstants.PLUGIN_TYPE toPluginType(CommonConstants.HvType value)
    {
        switch (value)
        {
            case VMWARE:
                return PluginConstants.PLUGIN_TYPE.VMWARE;
            case AWS:
                return PluginConstants.PLUGIN_TYPE.AWS;
            case HYPERV:
                return PluginConstants.PLUGIN_TYPE.HYPERV;
            case NONE:
                return PluginConstants.PLUGIN_TYPE.UNIVERSAL;
            case PHYSICAL:
                return PluginConstants.PLUGIN_TYPE.PHYSICAL;
            case NUTANIX:
                return PluginConstants.PLUGIN_TYPE.NUTANIX;
            case OFFICE365:
                return PluginConstants.PLUGIN_TYPE.OFFICE365;
            case VCLOUD:
                return PluginConstants.PLUGIN_TYPE.VCLOUD;
            case NAS:
                return PluginConstants.PLUGIN_TYPE.NAS;
            case PROXMOX:
                return PluginConstants.PLUGIN_TYPE.PROXMOX;
            case VME:
                return PluginConstants.PLUGIN_TYPE.VME;
                default:
                    throw new FeatureNotSupportedException("unknown hypervisor type " + value);
        }
    }

    /**
     * Maps the job recovery type one to one onto the plugin constant. Only SYNTHETIC and
     * PRODUCTION are handled, so any other value throws FeatureNotSupportedException, and null
     * throws NullPointerException from the switch.
     */
    public static JobConstants.RECOVERY_TYPE toPluginType(JobOptions.RECOVERY_TYPE type)
    {
        switch (type)
        {
            case SYNTHETIC:
                return JobConstants.RECOVERY_TYPE.SYNTHETIC;
            case PRODUCTION:
                return JobConstants.RECOVERY_TYPE.PRODUCTION;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * Builds the plugin view of a transporter host without credentials or proxy, and a null host
     * yields null. Key, fingerprint, UUID and bottleneck-detection support come from the host's
     * runtime info, which must therefore be non-null. The port passed is always getPort(), unlike
     * the WithProxy variants, which prefer the internal port.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost)
    {
        if (transporterHost == null)
            return null;
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
        );
        // The constructor takes neither the Linux flag nor the internal IP nor the router IP, so
        // they are set afterwards; without this call they would stay unset on the DTO.
        populateTransporterHostInfo(transporterHostInfo, transporterHost);
        return transporterHostInfo;
    }

    /**
     * Adds the proxy transporter that deployment info names for this host, resolved through the
     * GenericResolver. A null host gives null without touching the resolver, and a host with no
     * proxy gives the same result as the one-argument overload.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost) throws Exception
    {
        TransporterHostInfo transporterHostInfo = toPluginType(transporterHost);

        // Guarded because the one-argument conversion already returned null for a null host, while
        // calling the lookup on null would throw.
        TransporterHost proxyTrans = (transporterHost == null) ? null : transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxyTrans != null)
            transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTrans));
        return transporterHostInfo;
    }

    /**
     * Like the one-argument conversion, but it chooses the port according to direct connect and
     * attaches a proxy supplied by the caller instead of resolving one.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost  transporterHost,
                                                            TransporterHost  proxyTransporterHost)
    {
        if (transporterHost == null)
            return null;
        // The third argument picks the port: the internal port when active direct connect is on
        // and the internal port is non-null, otherwise getPort(). For example, direct connect on
        // with internal port 9000 and port 4000 gives 9000, while direct connect off gives 4000
        // whatever the internal port is.
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort(),
                transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
        );
        populateTransporterHostInfo(transporterHostInfo, transporterHost);
        // A null proxy leaves the proxy info untouched rather than setting it explicitly.
        if (Objects.nonNull(proxyTransporterHost))
            transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
        return transporterHostInfo;
    }

    /**
     * Builds a transporter host DTO that also carries login data from the credential, and picks
     * the constructor by credential kind. Once the host is non-null, the credential must be
     * non-null, because isPrivateKey() is called on it. On this path the port is always getPort().
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost, Credential credential)
    {
        if (transporterHost == null)
            return null;

        // For a private key, the key text is passed as a char array together with its key
        // password, so getPrivateKey() must be non-null on this branch. The other branch passes
        // the plain password instead.
        if (credential.isPrivateKey())
        {
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort(),
                    transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
            );
            populateTransporterHostInfo(transporterHostInfo, transporterHost);
            return transporterHostInfo;
        } else
        {
            // Password branch: it passes the same host fields as the key branch, with username and
            // password in place of key and key password.
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort(),
                    transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
            );
            populateTransporterHostInfo(transporterHostInfo, transporterHost);
            return transporterHostInfo;
        }
    }

    /**
     * Combines the credential-bearing constructors with the direct-connect port choice and the
     * caller-supplied proxy. A null host gives null, and a non-null host needs a non-null
     * credential.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost transporterHost, Credential credential,
                                                            TransporterHost proxyTransporterHost)
    {
        if (transporterHost == null)
            return null;

        if (credential.isPrivateKey())
        {
            // The port is chosen as in toPluginTypeWithProxy(TransporterHost, TransporterHost):
            // the internal port only when direct connect is active and the internal port is set.
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort(),
                    transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
            );
            populateTransporterHostInfo(transporterHostInfo, transporterHost);
            // Both credential branches attach the proxy the same way, and a null proxy host leaves
            // it unset.
            if (Objects.nonNull(proxyTransporterHost))
                transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
            return transporterHostInfo;
        } else
        {
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort(),
                    transporterHost.getRuntimeInfo().isSupportsBottleneckDetection()
            );
            populateTransporterHostInfo(transporterHostInfo, transporterHost);
            if (Objects.nonNull(proxyTransporterHost))
                transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
            return transporterHostInfo;
        }
    }

    /**
     * Sets the fields that the constructor arguments above do not include. The router IP is the
     * host's address only under active direct connect and null otherwise, so a host that is not on
     * direct connect carries no router IP.
     */
    private static void populateTransporterHostInfo(TransporterHostInfo transporterHostInfo, TransporterHost transporterHost)
    {
        transporterHostInfo.setLinuxTransporter(transporterHost.isLinuxTransporter());
        transporterHostInfo.setInternalIp(transporterHost.getInternalIp());
        transporterHostInfo.setRouterIp(transporterHost.isActiveDirectConnect() ? transporterHost.getHost() : null);
    }

    /**
     * Runs the one-argument conversion, then clears the fingerprint, so the DTO carries none even
     * though the constructor received the runtime fingerprint bytes. The early null check matters
     * because setFingerprint would otherwise be called on the null that the conversion returns.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprint(TransporterHost transporterHost)
    {
        if (transporterHost == null)
            return null;
        TransporterHostInfo pluginTransporter = toPluginType(transporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;
    }

    /**
     * Proxy-aware counterpart of toPluginTypeNoFingerprint. Its early null check likewise avoids
     * calling setFingerprint on the null that toPluginTypeWithProxy returns for a null host.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprintWithProxy(TransporterHost transporterHost,
                                                                         TransporterHost proxyTransporterHost)
    {
        if (transporterHost == null)
            return null;
        TransporterHostInfo pluginTransporter = toPluginTypeWithProxy(transporterHost, proxyTransporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;
    }

    /**
     * Maps the repository storage type. LOCAL, AMAZON_EBS and SAAS all collapse to the plugin's
     * LOCAL, so the plugin cannot tell them apart; the other listed types map to the constant of
     * the same name. Null throws NullPointerException from the switch, and unmapped constants
     * throw FeatureNotSupportedException.
     */
    public static RepositoryConstants.TYPE toPluginType(BackupRepository.TYPE value)
    {
        switch (value)
        {
            case LOCAL:
            case AMAZON_EBS:
            case SAAS:
                return RepositoryConstants.TYPE.LOCAL;
            case NFS_SHARE:
                return RepositoryConstants.TYPE.NFS_SHARE;
            case SHARE:
                return RepositoryConstants.TYPE.SHARE;
            case AMAZON_S3:
                return RepositoryConstants.TYPE.AMAZON_S3;
            case WASABI:
                return RepositoryConstants.TYPE.WASABI;
            case AZURE_BLOB:
                return RepositoryConstants.TYPE.AZURE_BLOB;
            case BACKBLAZE:
                return RepositoryConstants.TYPE.BACKBLAZE;
            case S3_COMPATIBLE:
                return RepositoryConstants.TYPE.S3_COMPATIBLE;
            case QUOBJECT:
                return RepositoryConstants.TYPE.QUOBJECT;
            case DEDUPLICATION_APPLIANCE:
                return RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE;
            case FEDERATED:
                return RepositoryConstants.TYPE.FEDERATED;
            default:
                throw new FeatureNotSupportedException("unknown repository type " + value);
        }
    }

    /**
     * Maps the three listed data storage layouts one to one; any other value throws
     * FeatureNotSupportedException, and null throws NullPointerException.
     */
    public static RepositoryConstants.DATA_STORAGE_TYPE toPluginType(BackupRepository.DATA_STORAGE_TYPE value)
    {
        switch (value)
        {
            case FOREVER_INCREMENTAL:
                return RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
            case INCREMENTAL_WITH_FULL_BACKUPS:
                return RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            case SAAS_REPOSITORY:
                return RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY;
            default:
                throw new FeatureNotSupportedException("unknown data storage type " + value);
        }
    }

    /**
     * Unlike the other enum mappings, this one accepts null and returns null, so a repository
     * without a device type converts without error. The listed vendors map by name, and others
     * throw FeatureNotSupportedException.
     */
    public static RepositoryConstants.DEVICE_TYPE toPluginType(BackupRepository.DEVICE_TYPE value)
    {
        if(value == null)
        {
            return null;
        }
        switch (value)
        {
            case DELL_EMC:
                return RepositoryConstants.DEVICE_TYPE.DELL_EMC;
            case HPE:
                return RepositoryConstants.DEVICE_TYPE.HPE;
            case NEC_HYDRASTOR:
                return RepositoryConstants.DEVICE_TYPE.NEC_HYDRASTOR;
            default:
                throw new FeatureNotSupportedException("unknown device type " + value);
        }
    }

    /**
     * Reverse mapping from a plugin resource type to the server type, dispatched on the hypervisor
     * because each hypervisor has its own type enum. The value is cast to that hypervisor's plugin
     * enum, so a value of another enum fails with ClassCastException. A null value returns null
     * before the switch. NONE is routed to toCommonType, while NAS and any other unlisted
     * hypervisor throw FeatureNotSupportedException.
     */
    public static HasTypeId fromPluginType(CommonConstants.HvType hvType, PluginConstants.PluginType value)
    {
        if (value == null)
        {
            return null;
        }
        switch (hvType)
        {
            case VMWARE:
                return VmwarePluginDtoHelperService.toVmwareType((Constants.TYPE) value);
            case AWS:
                return AwsPluginDtoHelperService.toAwsType((com.company.product.api.plugin.plugins.aws.common.Constants.TYPE) value);
            case HYPERV:
                return HypervPluginDtoHelperService.toHypervType((com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE) value);
            case NONE:
                // The cast goes through Object because a direct cast from the PluginType interface
                // to an enum that is not declared as a PluginType would not compile. The same
                // pattern appears below for Office 365, Proxmox and VME.
                return toCommonType((PluginConstants.TYPE) (Object) value);
            case PHYSICAL:
                return PhysicalPluginDtoHelperService.toPhysicalType((com.company.product.api.plugin.plugins.physical.common.Constants.TYPE) value);
            case NUTANIX:
                return NutanixPluginDtoHelperService.toNutanixType((com.company.product.api.plugin.plugins.nutanix.common.Constants.TYPE) value);
            case OFFICE365:
                return Office365PluginDtoHelperService.toOffice365Type((com.company.product.api.plugin.plugins.office365.common.Constants.TYPE) (Object) value);
            case VCLOUD:
                return VcloudPluginDtoHelperService.toVcloudType((com.company.product.api.plugin.plugins.vcloud.common.Constants.TYPE) value);
            case PROXMOX:
                return ProxmoxPluginDtoHelperService.toProxmoxType((com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE) (Object) value);
            case VME:
                return VmePluginDtoHelperService.toVmeType((com.company.product.api.plugin.plugins.vme.common.Constants.TYPE) (Object) value);
            default:
                throw new FeatureNotSupportedException("unknown type " + value);
        }
    }


    /**
     * Maps the four plugin-generic resource types to server resource types of the same name. These
     * are the only values the NONE path of fromPluginType accepts; others throw
     * FeatureNotSupportedException.
     */
    public static HasTypeId toCommonType(PluginConstants.TYPE value)
    {
        switch (value)
        {
            case PENDING_TRANSPORTER_REQUEST:
                return ResourceConstants.TYPE.PENDING_TRANSPORTER_REQUEST;
            case UNCOMMITTED_BACKUP_OBJECT:
                return ResourceConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT;
            case UNCOMMITTED_SAVEPOINT:
                return ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT;
            case UNRELEASE_SAVEPOINT:
                return ResourceConstants.TYPE.UNRELEASE_SAVEPOINT;

            default:
                throw new FeatureNotSupportedException("unknown type " + value);
        }
    }

    /**
     * Forward counterpart of fromPluginType: it casts the server type to the hypervisor's own
     * constant enum and lets that hypervisor's helper produce the plugin type. A null value
     * returns null. NONE and NAS have no case here and throw FeatureNotSupportedException, and a
     * value of the wrong enum throws ClassCastException.
     */
    public static PluginConstants.PluginType toPluginType(CommonConstants.HvType hvType, HasTypeId value)
    {
        if (value == null)
        {
            return null;
        }
        switch (hvType)
        {
            case VMWARE:
                return VmwarePluginDtoHelperService.toPluginType((VmwareConstants.TYPE) value);
            case AWS:
                return AwsPluginDtoHelperService.toPluginType((AwsConstants.TYPE) value);
            case HYPERV:
                return HypervPluginDtoHelperService.toPluginType((HypervConstants.TYPE) value);
            case PHYSICAL:
                return PhysicalPluginDtoHelperService.toPluginType((PhysicalConstants.TYPE) value);
            case NUTANIX:
                return NutanixPluginDtoHelperService.toPluginType((NutanixConstants.TYPE) value);
            case OFFICE365:
                return Office365PluginDtoHelperService.toPluginType((Office365Constants.TYPE) value);
            case VCLOUD:
                return VcloudPluginDtoHelperService.toPluginType((VcloudConstants.TYPE) value);
            case PROXMOX:
                return ProxmoxPluginDtoHelperService.toPluginType((ProxmoxConstants.TYPE) value);
            case VME:
                return VmePluginDtoHelperService.toPluginType((VmeConstants.TYPE) value);
            default:
                throw new FeatureNotSupportedException("unknown type " + value);
        }
    }

    /**
     * Builds the plugin repository DTO from either the desired settings or the current ones,
     * chosen by useDesiredValues. Data storage type, compression, deduplication, encryption,
     * federation membership and the S3 chunk, retry and CA settings are read from the same getters
     * in both branches. The repository and the transporter host it selects must be non-null,
     * because the host's runtime info is read.
     */
    public static PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues)
    {
        // Computed before construction because the constructor takes the final boolean;
        // canRunUnderElevatedPrivileges holds the three conditions.
        boolean runUnderElevatedPrivileges = canRunUnderElevatedPrivileges(br, useDesiredValues);
        PluginBackupRepository pbr;
        if (useDesiredValues)
        {

            // Desired branch: path, credentials, mount options, device type, transporter host,
            // file-system sync, tenant, immutability and Azure blob type come from the desired
            // getters. The Azure argument is true only for BLOCK_BLOB, so a null blob type gives
            // false. A null CA-certificate setting is passed as false.
            pbr = new PluginBackupRepository(
                    br.getId(),
                    br.getUuid(),
                    toPluginType(br.getDataStorageType()),
                    toPluginType(br.getTypeDesired()),
                    br.getPathDesired(),
                    br.getNameDesired(),
                    br.getUsernameDesired(),
                    br.getPasswordDesired(),
                    br.getAdvancedMountOptionsDesired(),
                    toPluginType(br.getDeviceTypeDesired()),
                    getHostInfo(br.getTransporterHostDesired()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()),
                    br.getDeduplication(),
                    br.getEncryption(),
                    br.getEncryptionPassword(),
                    br.getEnforceExplicitFileSystemSyncDesired(),
                    runUnderElevatedPrivileges,
                    br.getMsTenantIdDesired() != null ? br.getMsTenantIdDesired() : null,
                    br.getBackupImmutabilitySupportDesired(),
                    br.isFederatedRepositoryMember(),
                    br.getAzureBlobTypeDesired() != null && br.getAzureBlobTypeDesired() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB,
                    br.getS3UploadChunkSizeInMb(),
                    br.getS3DownloadChunkSizeInKb(),
                    br.getS3MinRetryDelayInSecond(),
                    br.getS3UseCaCertificate() != null ? br.getS3UseCaCertificate() : false);
            // The S3 tuning values and the storage class are set after construction because the
            // constructor takes none of them. The vendor comes from s3VendorFor with desired set
            // to true, so it is checked against the desired target.
            pbr.setName(br.getNameDesired());
            pbr.setPinnedKey(br.getPinnedKey());
            pbr.setS3MaxRetryCount(br.getS3MaxRetryCount());
            pbr.setS3CopyRangeSizeInMb(br.getS3CopyRangeSizeInMb());
            pbr.setS3ReadParallelism(br.getS3ReadParallelism());
            pbr.setS3ReadChunkSizeInMb(br.getS3ReadChunkSizeInMb());
            pbr.setS3ReadAheadSizeInMb(br.getS3ReadAheadSizeInMb());
            pbr.setStorageClass(DtoHelperService.convertTo(RepositoryConstants.S3_STORAGE_CLASS.class, br.getS3StorageClassDesired()));
            pbr.setS3Vendor(s3VendorFor(br, true));
        } else
        {
            // Current branch: it mirrors the desired one, reading path, credentials, mount
            // options, device type, host, sync, tenant, immutability and Azure blob type from the
            // current getters.
            pbr = new PluginBackupRepository(
                    br.getId(),
                    br.getUuid(),
                    toPluginType(br.getDataStorageType()),
                    toPluginType(br.getTypeDesired()),
                    br.getPath(),
                    br.getNameDesired(),
                    br.getUsername(),
                    br.getPassword(),
                    br.getAdvancedMountOptions(),
                    toPluginType(br.getDeviceType()),
                    getHostInfo(br.getTransporterHost()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()),
                    br.getDeduplication(),
                    br.getEncryption(),
                    br.getEncryptionPassword(),
                    br.getEnforceExplicitFileSystemSync(),
                    runUnderElevatedPrivileges,
                    br.getMsTenantId() != null ? br.getMsTenantId() : null,
                    br.getBackupImmutabilitySupport(),
                    br.isFederatedRepositoryMember(),
                    br.getAzureBlobType() != null && br.getAzureBlobType() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB,
                    br.getS3UploadChunkSizeInMb(),
                    br.getS3DownloadChunkSizeInKb(),
                    br.getS3MinRetryDelayInSecond(),
                    br.getS3UseCaCertificate() != null ? br.getS3UseCaCertificate() : false
            );
            // The DTO name is set here from the current name, whereas the desired branch sets it
            // from the desired name.
            pbr.setName(br.getName());
            pbr.setPinnedKey(br.getPinnedKey());
            pbr.setS3MaxRetryCount(br.getS3MaxRetryCount());
            pbr.setS3CopyRangeSizeInMb(br.getS3CopyRangeSizeInMb());
            pbr.setS3ReadParallelism(br.getS3ReadParallelism());
            pbr.setS3ReadChunkSizeInMb(br.getS3ReadChunkSizeInMb());
            pbr.setS3ReadAheadSizeInMb(br.getS3ReadAheadSizeInMb());
            pbr.setStorageClass(DtoHelperService.convertTo(RepositoryConstants.S3_STORAGE_CLASS.class, br.getS3StorageClass()));
            pbr.setS3Vendor(s3VendorFor(br, false));
        }

        return pbr;
    }

    /**
     * Returns the configured S3 vendor only when its recorded target equals what S3VendorTarget.of
     * computes for this repository in the chosen desired or current view. A missing vendor, a
     * missing target or a target that differs all give null, so a vendor recorded for a different
     * target is not sent.
     */
    static RepositoryConstants.S3_VENDOR s3VendorFor(BackupRepository br, boolean desired)
    {
        if (br.getS3Vendor() != null && br.getS3VendorTarget() != null &&
                br.getS3VendorTarget().equals(S3VendorTarget.of(br, desired)))
        {
            return DtoHelperService.convertTo(RepositoryConstants.S3_VENDOR.class, br.getS3Vendor());
        }
        return null;
    }

    /**
     * Runs the plain repository conversion, then resolves the proxy transporter of the desired or
     * current host through the GenericResolver and attaches it to the DTO's host info. The chosen
     * host must be non-null here, unlike the TransporterHost overload, which checks for null.
     */
    public static PluginBackupRepository toPluginType(GenericResolver gr, BackupRepository br, boolean useDesiredValues) throws Exception
    {
        PluginBackupRepository pbr = toPluginType(br, useDesiredValues);
        TransporterHost proxyTrans = null;
        if(useDesiredValues)
        {
            proxyTrans = br.getTransporterHostDesired().getProxyTransporterFromDeploymentInfo(gr);
        }
        else
        {
            proxyTrans = br.getTransporterHost().getProxyTransporterFromDeploymentInfo(gr);
        }
        if (proxyTrans != null)
            pbr.getHostInfo().setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTrans));
        return pbr;
    }

    /**
     * True only when all three conditions hold: the chosen elevated-privileges setting is on, the
     * chosen transporter's runtime reports FreeBSD, and the repository reports
     * isIncrementalWithFullBackup(). For example, a setting that is on with FreeBSD but a
     * repository for which isIncrementalWithFullBackup() is false gives false. The chosen host
     * must be non-null.
     */
    private static boolean canRunUnderElevatedPrivileges(BackupRepository br, boolean useDesiredValues)
    {
        TransporterHost transporterHost = useDesiredValues ? br.getTransporterHostDesired() : br.getTransporterHost();
        boolean runUnderElevatedPrivileges = useDesiredValues ?
                br.getRunUnderElevatedPrivilegesDesired() : br.getRunUnderElevatedPrivileges();

        return  runUnderElevatedPrivileges &&
                transporterHost.getRuntimeInfo().isFreeBsd() &&
                br.isIncrementalWithFullBackup();
    }

    /**
     * Only BackupRepository storage converts. Tape cartridges and any other storage, null included
     * (instanceof is false for null), throw FeatureNotSupportedException.
     */
    public static PluginBackupDataStorage toPluginType(BackupObjectStorage boStorage, boolean useDesiredValues)
    {
        if(boStorage instanceof BackupRepository)
        {
            return toPluginType(((BackupRepository)boStorage), useDesiredValues);
        }
        else if(boStorage instanceof TapeCartridge) {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
        else {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
    }

    /**
     * Resolver-aware counterpart with the same dispatch: a BackupRepository goes through the
     * proxy-attaching conversion, and everything else, null included, throws
     * FeatureNotSupportedException.
     */
    public static PluginBackupDataStorage toPluginType(GenericResolver gr, BackupObjectStorage boStorage, boolean useDesiredValues) throws Exception
    {
        if(boStorage instanceof BackupRepository)
        {
            return toPluginType(gr, ((BackupRepository)boStorage), useDesiredValues);
        }
        else if(boStorage instanceof TapeCartridge) {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
        else {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
    }

    /**
     * Host info embedded in repository DTOs. It uses getPort() without the direct-connect choice,
     * sets Java transporter support from the runtime's SaaS repository support, and sets the
     * internal IP. It does not call populateTransporterHostInfo, so the Linux flag and router IP
     * are not set here. A null host throws NullPointerException.
     */
    private static TransporterHostInfo getHostInfo(TransporterHost th)
    {
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(   th.getName(),
                th.getHostBaseOnActiveDirectConnect(), th.getPort(), th.getDataPortRangeStart(),
                th.getDataPortRangeEnd(), th.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()),
                th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes(),
                th.getIsProxyTransporter(), th.getPublicIp(), th.getPublicPort(),
                th.getRuntimeInfo().getUuid(),th.isActiveDirectConnect(), th.getInternalPort(),
                th.getRuntimeInfo().isSupportsBottleneckDetection()).setSupportJavaTransporter(th.getRuntimeInfo().isSaaSRepositorySupport());
        transporterHostInfo.setInternalIp(th.getInternalIp());
        return transporterHostInfo;
    }

    /**
     * Converts the credential using a dummy address list.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential)
    {
        // A one-element list is needed because the three-argument overload returns null for an
        // empty or null address list.
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
        try {
            return toPluginType(credential, dummyAddresses, null);
        }
        finally
        {
            // Cleared in finally after the DTO has been built, whether the conversion returned or
            // threw.
            dummyAddresses.clear();
        }
    }

    /**
     * Same as the one-argument form, but also passes the certificate's bytes and password into the
     * DTO.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, Certificate certificate)
    {
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
        try {
            return toPluginType(credential, dummyAddresses, certificate);
        }
        finally
        {
            dummyAddresses.clear();
        }
    }


    /**
     * Convenience overload with no certificate; a null credential or a null or empty address list
     * gives null.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList)
    {
        return toPluginType(credential, addressList, null);
    }

    /**
     * Builds the plugin credential for the given addresses. A null credential, null list or empty
     * list returns null instead of throwing. Without a certificate, both the certificate bytes and
     * the password are null.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList, Certificate certificate)
    {
        if ((credential == null) || (addressList == null) || addressList.isEmpty())
            return null;
        byte[] cert = certificate != null ? certificate.getCertificate() : null;
        String certPassword = certificate != null ? certificate.getPassword() : null;
        com.company.product.api.plugin.misc.Credential dto;
        // The credential type picks the constructor. PASSWORD passes the password, and PRIVATE_KEY
        // passes the key as a char array (null when there is no key) together with its key
        // password. Any other type throws FeatureNotSupportedException, and a null type throws
        // NullPointerException.
        switch (credential.getType())
        {
            case PASSWORD:
                dto = new com.company.product.api.plugin.misc.Credential(addressList, credential.getUsername(), credential.getPassword(),
                        cert, certPassword);
                break;
            case PRIVATE_KEY:
                dto = new com.company.product.api.plugin.misc.Credential(addressList, credential.getUsername(),
                        credential.getPrivateKey() == null ? null : credential.getPrivateKey().toCharArray(), credential.getKeyPassword(),
                        cert, certPassword);
                break;
            default:
                throw new FeatureNotSupportedException("unknown credentials type " + credential.getType());
        }
        return dto;
    }

    /**
     * Builds a standalone-drive backup location from the drive's assigned transporter, that
     * transporter's proxy resolved from deployment info, the cartridge identity, and the drive's
     * compression setting and block size. The drive needs an assigned transporter with runtime
     * info, and the cartridge must be non-null.
     */
    public static PluginTapeBackupLocation toPluginType(GenericResolver gr, TapeDrive tapeDrive, TapeCartridge cartridge) throws Exception
    {
        TransporterHost th = tapeDrive.getAssignedTransporter();
        // The host argument is the internal IP under active direct connect and getHost()
        // otherwise; the port is always getPort().
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(  th.getName(),
                th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost(), th.getPort(),
                th.getDataPortRangeStart(), th.getDataPortRangeEnd(), th.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()),
                th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes(),
                th.getIsProxyTransporter(), th.getPublicIp(), th.getPublicPort(),
                th.getRuntimeInfo().getUuid(),th.isActiveDirectConnect(), th.getInternalPort(),
                th.getRuntimeInfo().isSupportsBottleneckDetection());
        // The internal IP is set after construction because the constructor does not take it; the
        // Linux flag and router IP are not set on this path.
        transporterHostInfo.setInternalIp(th.getInternalIp());
        TransporterHost proxytrans = th.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null)
        {
            // Calls the proxy host's own conversion directly; toTransporterHostProxyInfo would
            // return the same result here, since the null case is already excluded.
            transporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        // The cartridge is identified by UUID, previous UUID, barcode and label together.
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
                .setUuid(cartridge.getUuid())
                .setPreviousUuid(cartridge.getPreviousUuid())
                .setBarcode(cartridge.getBarcode())
                .setLabel(cartridge.getLabel())
        ;
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(
                tapeDrive.getUuid(), tapeDrive.getPath());
        // A null block size stays null; otherwise its value is widened to long for the DTO.
        return new PluginTapeStandaloneDriveBackupLocation(
                driveIdentifier, cartridgeIdentifier, cartridgeCompression, tapeDrive.getBlockSize() == null ? null : tapeDrive.getBlockSize().longValue(), transporterHostInfo);
    }

    /**
     * Builds a library backup location from the library's assigned transporter, the library
     * identity with the supplied drive paths, the chosen drive including its index, and the
     * cartridge. Compression and block size are taken from the library rather than from the drive.
     */
    public static PluginTapeBackupLocation toPluginType(GenericResolver gr,
                                                   TapeLibrary tapeLibrary,
                                                   TapeLibraryDrive tapeLibraryDrive,
                                                   List<String> drivePaths,
                                                   TapeCartridge cartridge) throws Exception
    {
        TransporterHost th = tapeLibrary.getAssignedTransporter();
        // Host and port are chosen as in the standalone-drive case: the internal IP under direct
        // connect, otherwise the host, and always getPort().
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(  th.getName(),
                th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost(), th.getPort(),
                th.getDataPortRangeStart(), th.getDataPortRangeEnd(), th.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()),
                th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes(),
                th.getIsProxyTransporter(), th.getPublicIp(), th.getPublicPort(),
                th.getRuntimeInfo().getUuid(),th.isActiveDirectConnect(), th.getInternalPort(),
                th.getRuntimeInfo().isSupportsBottleneckDetection());
        transporterHostInfo.setInternalIp(th.getInternalIp());
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
                .setUuid(cartridge.getUuid())
                .setPreviousUuid(cartridge.getPreviousUuid())
                .setBarcode(cartridge.getBarcode())
                .setLabel(cartridge.getLabel());

        PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(
                tapeLibrary.getUuid(), tapeLibrary.getPath(), drivePaths);

        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeLibrary.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(
                tapeLibraryDrive.getUuid(), tapeLibraryDrive.getPath(), tapeLibraryDrive.getIndex());

        return new PluginTapeLibraryBackupLocation(
                libraryIdentifier, driveIdentifier, cartridgeIdentifier, cartridgeCompression, tapeLibrary.getBlockSize() == null ? null : tapeLibrary.getBlockSize().longValue(), transporterHostInfo);
    }

    /**
     * Maps a server job type to the plugin job type. The three replication kinds collapse to
     * REPLICATION, and RECOVERY_VMS_FROM_TAPE depends on the target storage. Types without a case
     * throw FeatureNotSupportedException, and a null type throws NullPointerException.
     */
    public static PluginConstants.JOB_TYPE toPluginType(Job.TYPE vType, Job.TARGET_STORAGE_TYPE targetStorageType)
    {
        PluginConstants.JOB_TYPE pluginJobType;
        switch (vType)
        {
            case REPLICATION:
            case REPLICA_FAILBACK:
            case REAL_TIME_REPLICATION:
                pluginJobType = PluginConstants.JOB_TYPE.REPLICATION;
                break;
            case FILE_LEVEL:
                pluginJobType = PluginConstants.JOB_TYPE.FILE_LEVEL;
                break;
            case BACKUP:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP;
                break;
            case RECOVERY_VMS:
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                break;
            case REPLICA_FAILOVER:
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_VM;
                break;
            case BACKUP_COPY:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // Only a DISK target turns RECOVERY_VMS_FROM_TAPE into BACKUP_COPY; any other
                // target, null included, gives RECOVERY_BACKUP. The comparison puts the constant
                // on the left, so null never reaches equals.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType)
                    pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                else
                    pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                break;
            // RECOVERY_BACKUPS_FROM_TAPE is always BACKUP_COPY, whatever the target storage.
            case RECOVERY_BACKUPS_FROM_TAPE:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                break;
            case FLASH_BOOT:
                pluginJobType = PluginConstants.JOB_TYPE.FLASH_BOOT;
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported job type: " + vType);
        }
        return pluginJobType;
    }

    /**
     * Builds a NAS info collection request for the given transporter and discovered item. A null
     * transporter gives null host info rather than an error. The connection type is CIFS only for
     * a CIFS item and NFS for every other value, while a null connection type throws
     * NullPointerException from equals.
     */
    public static CollectNasInfoRequest toPluginType(TransporterHost th, NasDiscoveryItem di)
    {
        return new CollectNasInfoRequest()
                .setTransporterHostInfo(toPluginType(th))
                .setHostName(di.getName())
                .setConnectionType(di.getConnectionType().equals(NasDiscoveryItem.CONNECTION_TYPE.CIFS) ?
                        CollectNasInfoRequest.CONNECTION_TYPE.CIFS :
                        CollectNasInfoRequest.CONNECTION_TYPE.NFS)
                .setPath(di.getPath())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword())
                .setAdvancedMountOptions(di.getAdvancedMountOptions())
        ;
    }

    /**
     * Null-tolerant wrapper used by each proxy-attaching path in this class except the
     * standalone-drive tape location, which calls the proxy host directly.
     */
    public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter)
    {
        return proxyTransporter == null ? null : proxyTransporter.toTransporterHostProxyInfo();
    }
}
