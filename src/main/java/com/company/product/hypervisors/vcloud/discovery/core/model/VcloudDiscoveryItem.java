package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractStatefulDiscoveryItem;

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
import org.hibernate.annotations.Type;

/**
 * A vCloud Director added to the inventory. Its REST API is reached on host:port and signed in to
 * as username@organization.
 */
@Entity(name = "VcloudDiscoveryItem")
@Table(name = "vcloud_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItem extends AbstractStatefulDiscoveryItem<VcloudDiscoveryItem, StateInfo> {

    /**
     * The organization a system administrator signs in to.
     */
    public static final String SYSTEM_ORGANIZATION = "System";

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "Organization")
    private String organization;

    @Basic
    @Column(name = "username", nullable = false)
    private String username;

    @Basic
    @Column(name = "usernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "passwordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * The organization to sign in to: the one given, or System when none is.
     */
    public String getLoginOrganization() {
        return organization == null || organization.isEmpty() ? SYSTEM_ORGANIZATION : organization;
    }

    @Override
    public String toString() {
        return "Host='" + host + "', port=" + port;
    }
}
