package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory item chosen for an alert template: a container whose items it watches, an object
 * it watches, or an item left out of its containers.
 */
@Entity
@Table(name = "vmware_AlertTemplateItems")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateItem {

    public enum ITEM_KIND {
        CONTAINER,
        OBJECT,
        EXCLUDED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertTemplateId", nullable = false)
    private Long alertTemplateId;

    @Enumerated(EnumType.STRING)
    @Column(name = "Kind", nullable = false)
    private ITEM_KIND kind;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;
}
