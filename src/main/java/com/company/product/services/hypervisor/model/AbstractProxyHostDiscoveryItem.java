package com.company.product.services.hypervisor.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;

/**
 * A host reached through a proxy transporter, with the columns and rules shared by the discovery item entities of
 * such types; each names its own entity and table and adds its own columns. The setters return the entity's own type,
 * so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractProxyHostDiscoveryItem<T extends AbstractProxyHostDiscoveryItem<T, S>, S extends AbstractDiscoveryItemStateInfo<S>>
        extends AbstractStatefulDiscoveryItem<T, S> implements AssignedDiscoveryItem, ReconciliableProxyDiscoveryItem {

    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed = Boolean.FALSE;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed = Boolean.FALSE;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious")
    private String proxyTransporterVidPrevious;

    public T setHost(String host) {
        this.host = host;
        return self();
    }

    public T setUsername(String username) {
        this.username = username;
        return self();
    }

    public T setPassword(String password) {
        this.password = password;
        return self();
    }

    public T setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return self();
    }

    public T setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return self();
    }

    public T setConfirmReason(CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return self();
    }

    @Override
    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return self();
    }

    @Override
    public T setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return self();
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public boolean hasPendingChanges() {
        S stateInfo = getStateInfo();
        return stateInfo != null && stateInfo.getChangeStatus() != null && stateInfo.getChangeStatus().hasChanges();
    }

    @Override
    public boolean isProxyTransporterSettled() {
        return !hasPendingChanges();
    }
}
