package com.company.product.services.msptenantdata.tenantevent.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An event collected from a tenant for the MSP. Rows are created empty ahead of time and filled
 * when events arrive; an empty row has no tenant. Type, severity and source are stored as ordinals.
 */
@Entity
@Table(name = "TenantEvents")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantEvents implements TenantDataCollectModel {

    public static final String TENANT_FIELD = "tenant";
    public static final String TENANT_UUID_FIELD = TENANT_FIELD + ".uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The id of the event in the tenant.
     */
    @Column(name = "EventId")
    private Long eventId;

    @Column(name = "EventName")
    private String eventName;

    @Column(name = "Title", length = 4096)
    private String title;

    @Column(name = "Description", length = 16384)
    private String description;

    @Column(name = "Type")
    private PlatformEventConstants.TYPE type;

    @Column(name = "Severity")
    private PlatformEventConstants.SEVERITY severity;

    @Column(name = "Source")
    private ApiConstants.EVENT_SOURCE source;

    @Column(name = "Dismissed")
    private Boolean dismissed;

    @Column(name = "Dismissible")
    private Boolean dismissible;

    @Column(name = "InitiatedById")
    private Long initiatedById;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    @Column(name = "LParam")
    private Long lParam;

    @Column(name = "RParam")
    private Long rParam;

    /**
     * The event name is the name the inventory shows.
     */
    @Override
    public String getName() {
        return eventName;
    }

    /**
     * A pre-created row that no event has filled yet.
     */
    public boolean isEmpty() {
        return tenant == null;
    }
}
