package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.job.management.core.model.PolicyRuleGroup;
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
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory object (a VM, host or datastore) chosen for monitoring, directly or through a
 * policy, with the container it was chosen under.
 */
@Entity
@Table(name = "vmware_MonitoringObjects")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The id part of the source vid.
     */
    @Basic
    @Column(name = "SourceId", nullable = false)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * The VMware type value of the source.
     */
    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * The container the object was chosen under; queries name it "sourceParent".
     */
    @Setter(lombok.AccessLevel.NONE)
    @Getter(lombok.AccessLevel.NONE)
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceParentId")
    private MonitoringContainer sourceParent;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * The monitoring policy that chose the object, null when the user chose it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId")
    private PolicyRuleGroup policyRuleGroup;

    @Basic
    @Column(name = "Monitored", nullable = false)
    private Boolean monitored;

    @Basic
    @Column(name = "IsTemplate", nullable = false)
    private Boolean template;

    public MonitoringObject setParentContainer(MonitoringContainer parentContainer) {
        this.sourceParent = parentContainer;
        return this;
    }
}
