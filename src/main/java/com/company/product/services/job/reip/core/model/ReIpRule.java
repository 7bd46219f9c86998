package com.company.product.services.job.reip.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "ReIpRules")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ReIpRule implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String sourceSubnetMask;

    private String sourceIp;

    private String targetIp;

    private String defaultGateway;

    private String primaryDns;

    private String secondaryDns;

    private String dnsSuffix;

    private String targetSubnetMask;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
