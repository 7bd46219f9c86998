package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.hypervisor.model.AbstractStatefulDiscoveryItem;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A NAS file share added to the inventory: the host, the share path and the credentials to mount
 * it with; the name is the host name or address of the NAS. It is reached only through the transporter assigned
 * to it.
 */
@Entity(name = "NasDiscoveryItem")
@Table(name = NasConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItem extends AbstractStatefulDiscoveryItem<NasDiscoveryItem, StateInfo> {

    /**
     * How the share is mounted. Persisted by ordinal.
     */
    public enum CONNECTION_TYPE {
        CIFS,
        NFS
    }

    @Basic
    @Column(name = "ConnectionType", nullable = false)
    private CONNECTION_TYPE connectionType;

    /**
     * The share: \\host\share for CIFS, host:/export for NFS.
     */
    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "AdvancedMountOptions")
    private String advancedMountOptions;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterHostId")
    private TransporterHost transporterHost;

    @Override
    public String toString() {
        return "Host='" + getName() + "', path='" + path + "'";
    }
}
