package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import com.company.product.constants.CommonConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "TransporterMappings")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TransporterMapping implements Identifiable {

    public enum KIND {
        NONE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transporterHost")
    private TransporterHost transporterHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "replacementTransporterHost")
    private TransporterHost replacementTransporterHost;

    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    private boolean sourceKind;

    private String sourceVid;

    private KIND kind;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
