package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractProxyHostDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A physical machine added to the inventory by host name or IP. The credentials reach the
 * machine over SSH (Linux, AIX) or the Windows agent; with useExistingAgent an installed
 * transporter is used instead of deploying one.
 */
@Entity(name = "PhysicalDiscoveryItem")
@Table(name = "physical_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiscoveryItem extends AbstractProxyHostDiscoveryItem<PhysicalDiscoveryItem, StateInfo> {

    /**
     * Platform of the machine. Persisted by ordinal, so only append new constants.
     */
    public enum TYPE {
        WINDOWS,
        LINUX,
        AIX
    }

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    /**
     * A stored credential used instead of username and password when set.
     */
    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    /**
     * Whether the cluster-disk warning (event 326) was already raised for this item.
     */
    @Basic
    @Column(name = "Error326Shown", nullable = false)
    private Boolean error326Shown = Boolean.FALSE;

    @Basic
    @Column(name = "UseExistingAgent", nullable = false)
    private Boolean useExistingAgent = Boolean.FALSE;

    @Override
    public String toString() {
        return "Host='" + getHost() + "', type=" + type;
    }
}
