package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * State of a transporter: its state, the operation running on it, the change waiting to be
 * applied, progress and alert.
 */
@Entity(name = "RnStateInfo")
@Table(name = "RemoteNodesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StateInfo {

    /**
     * Add new constants only at the end so stored ordinals keep their meaning.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING;

        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }

        public boolean deployIsPending() {
            return DEPLOY_PENDING == this;
        }
    }

    public enum STATUS {
        NONE,
        UPDATING,
        DEPLOYING,
        REMOVING
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * True when the product powered the transporter VM off after use.
     */
    @Basic
    @Column(name = "WasAutoPoweredOff", nullable = false)
    private Boolean wasAutoPoweredOff = false;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * State of a transporter just added: creation pending, no operation, OK, no progress.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    /**
     * State of a transporter to be deployed by the product: deployment pending, no operation, OK,
     * no progress.
     */
    public static StateInfo createAfterInitialDeploymentState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.DEPLOY_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    /**
     * The copy has no id and no alert.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
                .setStatus(status)
                .setState(state)
                .setChangeStatus(changeStatus)
                .setProgress(progress)
                .setWasAutoPoweredOff(wasAutoPoweredOff);
    }
}
