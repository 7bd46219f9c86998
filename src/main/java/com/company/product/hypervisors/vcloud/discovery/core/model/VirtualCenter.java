package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;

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

import java.net.URI;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A vCenter attached to the vCloud Director as a provider. The host is the URL that the director
 * reports (https://name:port); the credentials are those given for this vCenter.
 */
@Entity(name = "VcloudVirtualCenter")
@Table(name = "vcloud_VirtualCenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualCenter implements Hierarchical {

    /**
     * The port of a vCenter URL that names none.
     */
    public static final int DEFAULT_PORT = 443;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId")
    private VcloudDirector vcloudDirector;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Host")
    private String host;

    @Basic
    @Column(name = "username")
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

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "VcloudUuid")
    private String vcloudUuid;

    @Basic
    @Column(name = "Enabled")
    private Boolean enabled;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The host name out of the URL; the stored host itself when it is no URL.
     */
    public String getShortHostName() {
        if (host == null || !host.contains("://")) {
            return host;
        }
        String parsed = URI.create(host).getHost();
        return parsed == null ? host : parsed;
    }

    /**
     * The port of the URL, 443 when it names none or the host is no URL.
     */
    public Integer getPort() {
        if (host == null || !host.contains("://")) {
            return DEFAULT_PORT;
        }
        int port = URI.create(host).getPort();
        return port > 0 ? port : DEFAULT_PORT;
    }

    @Override
    public String getUuid() {
        return instanceUuid;
    }

    /**
     * The discovery item, which stands for the director in the inventory (the director record has no inventory type).
     */
    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }
}
