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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "RealtimeReplicationJobRetentions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class RealtimeReplicationJobRetention implements Identifiable {

    public enum JOURNAL_HISTORY_TYPE {
        HOURS,
        DAYS
    }

    public enum JOURNAL_LIMIT_TYPE {
        HISTORY,
        SIZE
    }

    public enum JOURNAL_MODE {
        OVERWRITE,
        STOP
    }

    public enum JOURNAL_SIZE_TYPE {
        GB,
        PERCENT
    }

    public enum RECOVERY_POINT_OBJECTIVE_TYPE {
        SECOND
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private Integer recoveryPointObjective;

    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType;

    private Boolean failJobIfRpoExceeds;

    private Integer recoveryPointObjectiveLimit;

    private RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType;

    private JOURNAL_LIMIT_TYPE journalLimitType;

    private Integer journalHistoryLimit;

    private JOURNAL_HISTORY_TYPE journalHistoryLimitType;

    private Boolean alertWhenJournalSizeReachedLimit;

    private Integer journalSizeAlert;

    private JOURNAL_SIZE_TYPE journalSizeAlertType;

    private Integer journalSizeLimit;

    private JOURNAL_SIZE_TYPE journalSizeLimitType;

    private JOURNAL_MODE journalMode;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
