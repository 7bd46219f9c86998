package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.transporter.core.model.VmeDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A transporter: the data mover installed on a host, a VM or an appliance, that jobs use to read
 * and write data. Persisted as "TransporterHost"; the property names below are used by HQL and
 * attribute queries (type, masterTenantVid, directConnectType, runtimeInfo, vmeDeploymentInfo,
 * vmwareIoFilterDaemonInfo ...).
 */
@Entity(name = "TransporterHost")
@Table(name = "RemoteNodes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHost implements Identifiable, Stateful {

    /**
     * How the transporter came to be. Add new constants only at the end so stored ordinals keep
     * their meaning.
     */
    public enum TYPE {
        PHYSICAL,
        UNIVERSAL,
        GENERIC,
        VMWARE_IO_FILTER_DAEMON,
        VMAGENT,
        AWS,
        NUTANIX,
        PROXMOX,
        VMWARE
    }

    /**
     * What a load taken on a transporter is for.
     */
    public enum LOAD_TYPE {
        GENERIC_TASK,
        DISK_MOUNT
    }

    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    /**
     * An active direct connect transporter opens the connection to the director itself.
     */
    public enum DIRECT_CONNECT_TYPE {
        ACTIVE
    }

    public enum DIRECT_CONNECT_STATUS {
        ACCEPTED,
        FAILED,
        PENDING
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    /**
     * The host as last confirmed; restored by a rollback of an edit.
     */
    @Basic
    @Column(name = "HostPrevious")
    private String hostPrevious;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "PortPrevious")
    private Integer portPrevious;

    /**
     * Address and port under which a transporter behind NAT is reached (passive direct connect).
     */
    @Basic
    @Column(name = "PublicIp")
    private String publicIp;

    @Basic
    @Column(name = "PublicPort")
    private Integer publicPort;

    @Basic
    @Column(name = "PublicIpPrevious")
    private String publicIpPrevious;

    @Basic
    @Column(name = "PublicPortPrevious")
    private Integer publicPortPrevious;

    /**
     * Address and port that an active direct connect transporter has in its own network.
     */
    @Basic
    @Column(name = "InternalIp")
    private String internalIp;

    @Basic
    @Column(name = "InternalPort")
    private Integer internalPort;

    @Basic
    @Column(name = "DataPortRangeStart")
    private Integer dataPortRangeStart;

    @Basic
    @Column(name = "DataPortRangeEnd")
    private Integer dataPortRangeEnd;

    /**
     * Maximum number of tasks the transporter runs at once.
     */
    @Basic
    @Column(name = "LoadFactor")
    private Integer loadFactor;

    @Basic
    @Column(name = "AdditionalLoadFactor")
    private Integer additionalLoadFactor;

    @Basic
    @Column(name = "LoggingLevel")
    private LOGGING_LEVEL loggingLevel;

    @Column(name = "DisableDebugLoggingDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime disableDebugLoggingDate;

    /**
     * The time of day from which debug logging runs, on the days up to disableDebugLoggingDate.
     */
    @Column(name = "DisableDebugLoggingDateStartTime")
    private Time disableDebugLoggingDateStartTime;

    @Basic
    @Column(name = "DisableDebugLoggingDateTimezone")
    private String disableDebugLoggingDateTimezone;

    /**
     * True for the transporter installed together with the director.
     */
    @Basic
    @Column(name = "Local", nullable = false)
    private Boolean local = false;

    @Basic
    @Column(name = "MonitorAddressChanges", nullable = false)
    private Boolean monitorAddressChanges = false;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = false;

    /**
     * True when the transporter cannot be reached on its data ports.
     */
    @Basic
    @Column(name = "Firewalled", nullable = false)
    private Boolean firewalled = false;

    @Basic
    @Column(name = "IsOutOfDate")
    private Boolean isOutOfDate;

    @Basic
    @Column(name = "IsProxyTransporter")
    private Boolean isProxyTransporter;

    @Basic
    @Column(name = "AutoUpdateDisabled", nullable = false)
    private boolean autoUpdateDisabled;

    @Basic
    @Column(name = "DirectConnectType")
    private DIRECT_CONNECT_TYPE directConnectType;

    @Basic
    @Column(name = "DirectConnectStatus")
    private DIRECT_CONNECT_STATUS directConnectStatus;

    @Basic
    @Column(name = "AllowVmwarevSphereCapability")
    private Boolean allowVmwarevSphereCapability;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    /**
     * For a VM agent, the vid of the VM it runs in.
     */
    @Basic
    @Column(name = "VmVid")
    private String vmVid;

    @Basic
    @Column(name = "CredentialVid")
    private String credentialVid;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "RuntimeInfoId")
    private RuntimeInfo runtimeInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "RepairInfoId")
    private RepairInfo repairInfo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterPoolId")
    private TransporterPool transporterPool;

    /**
     * The tenants the transporter is assigned to; owned by Tenant.transporterHosts.
     */
    @ManyToMany(mappedBy = "transporterHosts", fetch = FetchType.LAZY)
    private List<Tenant> tenants;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "HypervDeploymentInfoId")
    private HypervDeploymentInfo hypervDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "PhysicalDeploymentInfoId")
    private PhysicalDeploymentInfo physicalDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "OracleRmanDeploymentInfoId")
    private OracleRmanDeploymentInfo oracleRmanDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "ProxmoxDeploymentInfoId")
    private ProxmoxDeploymentInfo proxmoxDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "VmeDeploymentInfoId")
    private VmeDeploymentInfo vmeDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AwsDeploymentInfoId")
    private AwsDeploymentInfo awsDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "NutanixDeploymentInfoId")
    private NutanixDeploymentInfo nutanixDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "VmwareDeploymentInfoId")
    private VmwareDeploymentInfo vmwareDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "VmwareIoFilterDaemonInfoId")
    private VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo;

    /**
     * A missing state info reads as INACCESSIBLE.
     */
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    public boolean isAccessible() {
        return !getState().isInaccessible();
    }

    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    /**
     * Sets both host fields, so the new host is not undone by a rollback of an edit.
     */
    public TransporterHost setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    /**
     * Accepts the current connection settings as the new rollback point.
     */
    public TransporterHost applyEditChanges() {
        this.hostPrevious = this.host;
        this.portPrevious = this.port;
        this.publicIpPrevious = this.publicIp;
        this.publicPortPrevious = this.publicPort;
        return this;
    }

    /**
     * Restores the connection settings last accepted by applyEditChanges.
     */
    public TransporterHost rollbackEditChanges() {
        this.host = this.hostPrevious;
        this.port = this.portPrevious;
        this.publicIp = this.publicIpPrevious;
        this.publicPort = this.publicPortPrevious;
        return this;
    }

    public boolean belongsToPool(Long poolId) {
        return transporterPool != null && transporterPool.getId() != null && transporterPool.getId().equals(poolId);
    }

    public boolean isVmAgent() {
        return TYPE.VMAGENT == type;
    }

    public boolean isActiveDirectConnect() {
        return DIRECT_CONNECT_TYPE.ACTIVE == directConnectType;
    }

    public boolean isPendingActiveDirectConnect() {
        return isActiveDirectConnect() && DIRECT_CONNECT_STATUS.PENDING == directConnectStatus;
    }

    /**
     * A transporter behind NAT that the director reaches on its public address and port.
     */
    public boolean isPassiveDirectConnect() {
        return !isActiveDirectConnect() && StringUtils.isNotEmpty(publicIp);
    }

    public boolean isAccepted() {
        return DIRECT_CONNECT_STATUS.ACCEPTED == directConnectStatus;
    }

    public boolean isFailed() {
        return DIRECT_CONNECT_STATUS.FAILED == directConnectStatus;
    }

    /**
     * The address the director uses for the transporter: for active direct connect the address
     * it has in its own network, when known.
     */
    public String getHostBaseOnActiveDirectConnect() {
        return isActiveDirectConnect() && StringUtils.isNotEmpty(internalIp) ? internalIp : host;
    }

    public boolean samePublicIpAndPort(String publicIp, Integer publicPort) {
        return Objects.equals(this.publicIp, publicIp) && Objects.equals(this.publicPort, publicPort);
    }

    public boolean isLinuxTransporter() {
        return runtimeInfo != null && runtimeInfo.isLinux();
    }

    public boolean isAixTransporter() {
        return runtimeInfo != null && runtimeInfo.isAix();
    }

    /**
     * Linux, AIX and FreeBSD transporters; false while the OS is unknown.
     */
    public boolean isUnixLikeTransporter() {
        return isLinuxTransporter() || isAixTransporter() || (runtimeInfo != null && runtimeInfo.isFreeBsd());
    }

    /**
     * True when the product deployed the transporter for some inventory item.
     */
    public boolean isFromDeployment() {
        return hypervDeploymentInfo != null || physicalDeploymentInfo != null || oracleRmanDeploymentInfo != null
                || proxmoxDeploymentInfo != null || vmeDeploymentInfo != null || awsDeploymentInfo != null
                || nutanixDeploymentInfo != null || vmwareDeploymentInfo != null || vmwareIoFilterDaemonInfo != null;
    }

    /**
     * True when the product can install a new version on the transporter: it deployed it, holds
     * credentials for its host, or can upgrade it through the transporter itself.
     */
    public boolean canBeUpgraded() {
        return !Boolean.TRUE.equals(local)
                && (isFromDeployment() || credentialVid != null || TransporterVersionService.supportsUpgradeViaApi(this));
    }

    public boolean isOutdated() {
        return TransporterVersionService.isOutdated(this, false);
    }

    public boolean isTooNew() {
        return TransporterVersionService.isTooNew(this);
    }

    public boolean isRepairMarkedForCurrentHost() {
        return repairInfo != null && repairInfo.appliesTo(host);
    }

    /**
     * The addresses the transporter host name resolves to; empty when it does not resolve.
     */
    public List<InetAddress> getIpAddresses() {
        String address = getHostBaseOnActiveDirectConnect();
        if (StringUtils.isEmpty(address)) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(Arrays.asList(InetAddress.getAllByName(address)));
        } catch (UnknownHostException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The hypervisor types the transporter can work with. VMware (and vCloud), Hyper-V, Nutanix and
     * AWS need the capability reported by the transporter (VMware also not being disallowed);
     * the other types need none. Empty while the transporter was never discovered.
     */
    public Set<CommonConstants.HvType> getSupportedHvTypes() {
        Set<CommonConstants.HvType> types = EnumSet.noneOf(CommonConstants.HvType.class);
        if (runtimeInfo == null) {
            return types;
        }
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            switch (hvType) {
                case NONE:
                    break;
                case VMWARE:
                case VCLOUD:
                    if (runtimeInfo.isVmwarevSphereSupport() && !Boolean.FALSE.equals(allowVmwarevSphereCapability)) {
                        types.add(hvType);
                    }
                    break;
                case HYPERV:
                    if (runtimeInfo.isMsHypervSupport()) {
                        types.add(hvType);
                    }
                    break;
                case NUTANIX:
                    if (runtimeInfo.isNutanixSupport()) {
                        types.add(hvType);
                    }
                    break;
                case AWS:
                    if (runtimeInfo.isAwsEc2Support()) {
                        types.add(hvType);
                    }
                    break;
                default:
                    types.add(hvType);
            }
        }
        return types;
    }

    /**
     * The transporter through which this transporter is reached, taken from the discovery item of
     * the item it was deployed for; null when it is reached directly.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        if (hypervDeploymentInfo != null) {
            return HypervUtils.getProxyTransporterFromDeploymentInfo(gr, hypervDeploymentInfo);
        }
        if (physicalDeploymentInfo != null) {
            return PhysicalUtils.getProxyTransporterFromDeploymentInfo(gr, physicalDeploymentInfo);
        }
        if (proxmoxDeploymentInfo != null) {
            return ProxmoxUtils.getProxyTransporterFromDeploymentInfo(gr, proxmoxDeploymentInfo);
        }
        if (vmeDeploymentInfo != null) {
            final VmeDeploymentInfo deploymentInfo = vmeDeploymentInfo;
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<VmeHost> hosts = gr.reattach(deploymentInfo).getVmeHosts();
                    if (hosts == null || hosts.isEmpty()) {
                        return null;
                    }
                    String proxyVid = hosts.get(0).getDiscoveryItem().getProxyTransporterVid();
                    return proxyVid == null ? null : InventoryUtils.get(gr, proxyVid);
                }
            });
        }
        return null;
    }

    /**
     * What a plugin needs to reach this transporter when it serves as a proxy.
     */
    public TransporterHostProxyInfo toTransporterHostProxyInfo() {
        return new TransporterHostProxyInfo()
                .setProxyHost(getHostBaseOnActiveDirectConnect())
                .setProxyPort(port)
                .setKey(runtimeInfo == null ? null : runtimeInfo.getKeyInBytes())
                .setFingerprint(runtimeInfo == null ? null : runtimeInfo.getFingerprintInBytes())
                .setUuid(runtimeInfo == null ? null : runtimeInfo.getUuid())
                .setActiveDirectConnect(isActiveDirectConnect())
                .setInternalPort(internalPort)
                .setSupportsBottleneckDetection(runtimeInfo != null && runtimeInfo.isSupportsBottleneckDetection());
    }

    /**
     * What the deployment services need to reach a host through this transporter.
     */
    public TransporterHostProxyInfoDto toTransporterHostProxyInfoDto() {
        return new TransporterHostProxyInfoDto()
                .setProxyHost(getHostBaseOnActiveDirectConnect())
                .setProxyPort(port)
                .setKey(runtimeInfo == null ? null : runtimeInfo.getKeyInBytes())
                .setFingerprint(runtimeInfo == null ? null : runtimeInfo.getFingerprintInBytes())
                .setUuid(runtimeInfo == null ? null : runtimeInfo.getUuid())
                .setActiveDirectConnect(isActiveDirectConnect())
                .setInternalPort(internalPort)
                .setSupportsBottleneckDetection(runtimeInfo != null && runtimeInfo.isSupportsBottleneckDetection());
    }

    @Override
    public String toString() {
        return "TransporterHost{id=" + id + ", name=" + name + ", host=" + host + ", port=" + port + '}';
    }
}
