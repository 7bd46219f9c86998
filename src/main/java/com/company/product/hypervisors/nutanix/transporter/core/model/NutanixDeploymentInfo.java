package com.company.product.hypervisors.nutanix.transporter.core.model;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Where and how a transporter VM was deployed on a Nutanix cluster: the cluster, container and
 * network it was placed on, the VM itself, its guest network settings and the login written into
 * it.
 */
@Entity
@Table(name = "nutanix_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class NutanixDeploymentInfo implements Identifiable {

    public enum IP_CONFIGURATION_MODE {
        DHCP,
        STATIC
    }

    public enum DNS_CONFIGURATION_MODE {
        AUTOMATIC,
        MANUAL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private NutanixCluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageContainerId")
    private StorageContainer storageContainer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkId")
    private Network network;

    /** The deployed transporter VM; null until the VM is discovered after creation. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VmId")
    private VirtualMachine vm;

    @Basic
    @Column(name = "IpConfigurationMode", nullable = false)
    private IP_CONFIGURATION_MODE ipConfigurationMode;

    @Basic
    @Column(name = "IpAddress")
    private String ipAddress;

    @Basic
    @Column(name = "SubnetMask")
    private String subnetMask;

    @Basic
    @Column(name = "DefaultGateway")
    private String defaultGateway;

    @Basic
    @Column(name = "DnsConfigurationMode", nullable = false)
    private DNS_CONFIGURATION_MODE dnsConfigurationMode;

    @Basic
    @Column(name = "PrimaryDns")
    private String primaryDns;

    @Basic
    @Column(name = "SecondaryDns")
    private String secondaryDns;

    @Basic
    @Column(name = "username")
    private String username;

    @Basic
    @Column(name = "password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "SshPort")
    private Integer sshPort;

    /** Whether the package with the generated login has been downloaded once. */
    @Basic
    @Column(name = "WasInfoDownloaded", nullable = false)
    private Boolean wasInfoDownloaded = false;

    @Override
    public String getName() {
        // Deployment records have no name.
        return null;
    }

    /** True when the guest address is set by hand rather than by DHCP. */
    public boolean isManualIpConfig() {
        return IP_CONFIGURATION_MODE.STATIC.equals(ipConfigurationMode);
    }

    /** True when any part of the guest network (address or DNS) is set by hand. */
    public boolean isManualConfig() {
        return isManualIpConfig() || DNS_CONFIGURATION_MODE.MANUAL.equals(dnsConfigurationMode);
    }

    @Override
    public String toString() {
        // Only the id is printed, so logging does not touch the lazy links or the password.
        return "NutanixDeploymentInfo{id=" + id + '}';
    }
}
