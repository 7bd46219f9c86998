package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "NICs")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Nic implements VmVirtualNic {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String mac;

    private String identifier;

    private String vpcId;

    private String subnetId;

    private String availabilityZoneId;

    private String securityGroupIds;

    private String name;

    private String ip;

    private String uuid;

    private String networkInterfaceId;

    private String primaryIp;

    private String networkVid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "savepoint")
    private Savepoint savepoint;

    /** Savepoint NICs are records of what was backed up; they have no condition of their own. */
    @Transient
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    /** The identifier that the savepoint builders store is the NIC identifier. */
    @Override
    public String getNicIdentifier() {
        return identifier;
    }

    /** The recorded NIC keeps only the vid of its network; look it up by getNetworkVid(). */
    @Override
    public Net getNetwork() {
        return null;
    }
}
