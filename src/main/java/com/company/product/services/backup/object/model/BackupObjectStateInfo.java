package com.company.product.services.backup.object.model;

import com.company.product.services.core.state.Alert;
import com.company.product.utils.CollectionUtils;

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

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The state of a backup object: the long-running operation on it, if any, its progress and its
 * alert.
 */
@Entity
@Table(name = "BackupObjectStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "Progress", nullable = true)
    private Integer progress;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public enum STATUS {
        NONE,
        VERIFY_BACKUP,
        STOPPING_VERIFY_BACKUP,
        REPAIRING,
        MIGRATING;

        /**
         * Every status except NONE: an operation that a restart interrupted.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(new STATUS[]{VERIFY_BACKUP, STOPPING_VERIFY_BACKUP, REPAIRING, MIGRATING});
        }
    }
}
