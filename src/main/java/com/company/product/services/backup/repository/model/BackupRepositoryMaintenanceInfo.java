package com.company.product.services.backup.repository.model;

import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The maintenance settings of a backup repository: self-healing, backup verification, space
 * reclaim (consolidation) and the detach/attach schedules. Like the repository, every setting is
 * held twice: the live value and the "Desired" value that an edit writes first. Schedules are kept
 * as JSON of the form {"schedule": {...}}.
 */
@Entity
@Table(name = "BackupRepositoryMaintenanceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class BackupRepositoryMaintenanceInfo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Getter
	@Setter
	private Long id;

	@Basic
	@Column(name = "SelfHeal", nullable = true)
	@Getter
	@Setter
	private Boolean selfHeal;

	@Basic
	@Column(name = "SelfHealDesired", nullable = true)
	@Getter
	@Setter
	private Boolean selfHealDesired;

	@Basic
	@Column(name = "UseSelfHealSchedule", nullable = true)
	@Getter
	@Setter
	private Boolean useSelfHealSchedule;

	@Basic
	@Column(name = "UseSelfHealScheduleDesired", nullable = true)
	@Getter
	@Setter
	private Boolean useSelfHealScheduleDesired;

	@Basic
	@Column(name = "SelfHealSchedule", nullable = true, length = 4000)
	private String selfHealSchedule;

	@Basic
	@Column(name = "SelfHealScheduleDesired", nullable = true, length = 4000)
	private String selfHealScheduleDesired;

	@Basic
	@Column(name = "SelfHealOverrideJobs", nullable = true)
	@Getter
	@Setter
	private Boolean selfHealOverrideJobs;

	@Basic
	@Column(name = "SelfHealOverrideJobsDesired", nullable = true)
	@Getter
	@Setter
	private Boolean selfHealOverrideJobsDesired;

	@Basic
	@Column(name = "UseVerificationSchedule", nullable = true)
	@Getter
	@Setter
	private Boolean useVerificationSchedule;

	@Basic
	@Column(name = "UseVerificationScheduleDesired", nullable = true)
	@Getter
	@Setter
	private Boolean useVerificationScheduleDesired;

	@Basic
	@Column(name = "VerificationSchedule", nullable = true, length = 4000)
	private String verificationSchedule;

	@Basic
	@Column(name = "VerificationScheduleDesired", nullable = true, length = 4000)
	private String verificationScheduleDesired;

	@Basic
	@Column(name = "VerificationOverrideJobs", nullable = true)
	@Getter
	@Setter
	private Boolean verificationOverrideJobs;

	@Basic
	@Column(name = "VerificationOverrideJobsDesired", nullable = true)
	@Getter
	@Setter
	private Boolean verificationOverrideJobsDesired;

	@Basic
	@Column(name = "UseConsolidationSchedule", nullable = true)
	@Getter
	@Setter
	private Boolean useConsolidationSchedule;

	@Basic
	@Column(name = "UseConsolidationScheduleDesired", nullable = true)
	@Getter
	@Setter
	private Boolean useConsolidationScheduleDesired;

	@Basic
	@Column(name = "ConsolidationSchedule", nullable = true, length = 4000)
	private String consolidationSchedule;

	@Basic
	@Column(name = "ConsolidationScheduleDesired", nullable = true, length = 4000)
	private String consolidationScheduleDesired;

	@Basic
	@Column(name = "ConsolidationOverrideJobs", nullable = true)
	@Getter
	@Setter
	private Boolean consolidationOverrideJobs;

	@Basic
	@Column(name = "ConsolidationOverrideJobsDesired", nullable = true)
	@Getter
	@Setter
	private Boolean consolidationOverrideJobsDesired;

	@Basic
	@Column(name = "UseDetachSchedule", nullable = true)
	@Getter
	@Setter
	private Boolean useDetachSchedule;

	@Basic
	@Column(name = "UseDetachScheduleDesired", nullable = true)
	@Getter
	@Setter
	private Boolean useDetachScheduleDesired;

	@Basic
	@Column(name = "DetachSchedule", nullable = true, length = 4000)
	private String detachSchedule;

	@Basic
	@Column(name = "DetachScheduleDesired", nullable = true, length = 4000)
	private String detachScheduleDesired;

	@Basic
	@Column(name = "AttachSchedule", nullable = true, length = 4000)
	private String attachSchedule;

	@Basic
	@Column(name = "AttachScheduleDesired", nullable = true, length = 4000)
	private String attachScheduleDesired;

	@Basic
	@Column(name = "DeleteAndRecreateOnAttach", nullable = true)
	@Getter
	@Setter
	private Boolean deleteAndRecreateOnAttach;

	@Basic
	@Column(name = "DeleteAndRecreateOnAttachDesired", nullable = true)
	@Getter
	@Setter
	private Boolean deleteAndRecreateOnAttachDesired;

	@Basic
	@Column(name = "LastUpdatedScheduledSelfHeal", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastUpdatedScheduledSelfHeal;

	@Basic
	@Column(name = "LastUpdatedVerificationSchedule", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastUpdatedVerificationSchedule;

	@Basic
	@Column(name = "LastUpdatedScheduledConsolidation", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastUpdatedScheduledConsolidation;

	@Basic
	@Column(name = "LastScheduledSelfHealRunAttempt", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastScheduledSelfHealRunAttempt;

	@Basic
	@Column(name = "LastScheduledVerificationRunAttempt", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastScheduledVerificationRunAttempt;

	@Basic
	@Column(name = "LastScheduledConsolidationRunAttempt", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastScheduledConsolidationRunAttempt;

	@Basic
	@Column(name = "LastScheduledDetachRunAttempt", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastScheduledDetachRunAttempt;

	@Basic
	@Column(name = "LastScheduledAttachRunAttempt", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime lastScheduledAttachRunAttempt;

	public Schedule getSelfHealSchedule() {
		return fromJson(selfHealSchedule);
	}

	public BackupRepositoryMaintenanceInfo setSelfHealSchedule(Schedule selfHealSchedule) {
		this.selfHealSchedule = toJson(selfHealSchedule);
		return this;
	}

	public Schedule getSelfHealScheduleDesired() {
		return fromJson(selfHealScheduleDesired);
	}

	public BackupRepositoryMaintenanceInfo setSelfHealScheduleDesired(Schedule selfHealScheduleDesired) {
		this.selfHealScheduleDesired = toJson(selfHealScheduleDesired);
		return this;
	}

	public Schedule getVerificationSchedule() {
		return fromJson(verificationSchedule);
	}

	public BackupRepositoryMaintenanceInfo setVerificationSchedule(Schedule verificationSchedule) {
		this.verificationSchedule = toJson(verificationSchedule);
		return this;
	}

	public Schedule getVerificationScheduleDesired() {
		return fromJson(verificationScheduleDesired);
	}

	public BackupRepositoryMaintenanceInfo setVerificationScheduleDesired(Schedule verificationScheduleDesired) {
		this.verificationScheduleDesired = toJson(verificationScheduleDesired);
		return this;
	}

	public Schedule getConsolidationSchedule() {
		return fromJson(consolidationSchedule);
	}

	public BackupRepositoryMaintenanceInfo setConsolidationSchedule(Schedule consolidationSchedule) {
		this.consolidationSchedule = toJson(consolidationSchedule);
		return this;
	}

	public Schedule getConsolidationScheduleDesired() {
		return fromJson(consolidationScheduleDesired);
	}

	public BackupRepositoryMaintenanceInfo setConsolidationScheduleDesired(Schedule consolidationScheduleDesired) {
		this.consolidationScheduleDesired = toJson(consolidationScheduleDesired);
		return this;
	}

	public Schedule getDetachSchedule() {
		return fromJson(detachSchedule);
	}

	public BackupRepositoryMaintenanceInfo setDetachSchedule(Schedule detachSchedule) {
		this.detachSchedule = toJson(detachSchedule);
		return this;
	}

	public Schedule getDetachScheduleDesired() {
		return fromJson(detachScheduleDesired);
	}

	public BackupRepositoryMaintenanceInfo setDetachScheduleDesired(Schedule detachScheduleDesired) {
		this.detachScheduleDesired = toJson(detachScheduleDesired);
		return this;
	}

	public Schedule getAttachSchedule() {
		return fromJson(attachSchedule);
	}

	public BackupRepositoryMaintenanceInfo setAttachSchedule(Schedule attachSchedule) {
		this.attachSchedule = toJson(attachSchedule);
		return this;
	}

	public Schedule getAttachScheduleDesired() {
		return fromJson(attachScheduleDesired);
	}

	public BackupRepositoryMaintenanceInfo setAttachScheduleDesired(Schedule attachScheduleDesired) {
		this.attachScheduleDesired = toJson(attachScheduleDesired);
		return this;
	}

	/**
	 * Copies every Desired value into the live value.
	 */
	public void applyEditChanges() {
		selfHeal = selfHealDesired;
		useSelfHealSchedule = useSelfHealScheduleDesired;
		selfHealSchedule = selfHealScheduleDesired;
		selfHealOverrideJobs = selfHealOverrideJobsDesired;
		useVerificationSchedule = useVerificationScheduleDesired;
		verificationSchedule = verificationScheduleDesired;
		verificationOverrideJobs = verificationOverrideJobsDesired;
		useConsolidationSchedule = useConsolidationScheduleDesired;
		consolidationSchedule = consolidationScheduleDesired;
		consolidationOverrideJobs = consolidationOverrideJobsDesired;
		useDetachSchedule = useDetachScheduleDesired;
		detachSchedule = detachScheduleDesired;
		attachSchedule = attachScheduleDesired;
		deleteAndRecreateOnAttach = deleteAndRecreateOnAttachDesired;
	}

	/**
	 * Copies every live value back into the Desired value.
	 */
	public void rollbackEditChanges() {
		selfHealDesired = selfHeal;
		useSelfHealScheduleDesired = useSelfHealSchedule;
		selfHealScheduleDesired = selfHealSchedule;
		selfHealOverrideJobsDesired = selfHealOverrideJobs;
		useVerificationScheduleDesired = useVerificationSchedule;
		verificationScheduleDesired = verificationSchedule;
		verificationOverrideJobsDesired = verificationOverrideJobs;
		useConsolidationScheduleDesired = useConsolidationSchedule;
		consolidationScheduleDesired = consolidationSchedule;
		consolidationOverrideJobsDesired = consolidationOverrideJobs;
		useDetachScheduleDesired = useDetachSchedule;
		detachScheduleDesired = detachSchedule;
		attachScheduleDesired = attachSchedule;
		deleteAndRecreateOnAttachDesired = deleteAndRecreateOnAttach;
	}

	/**
	 * Same as cloneInstance(): the settings belong to no tenant themselves, so the master tenant
	 * vid of the repository being copied does not change them.
	 */
	public BackupRepositoryMaintenanceInfo cloneInstance(String masterTenantVid) {
		return cloneInstance();
	}

	/**
	 * A detached copy of these settings without the id, to be saved as a row of its own.
	 */
	public BackupRepositoryMaintenanceInfo cloneInstance() {
		BackupRepositoryMaintenanceInfo copy = new BackupRepositoryMaintenanceInfo();
		copy.selfHeal = selfHeal;
		copy.useSelfHealSchedule = useSelfHealSchedule;
		copy.selfHealSchedule = selfHealSchedule;
		copy.selfHealOverrideJobs = selfHealOverrideJobs;
		copy.useVerificationSchedule = useVerificationSchedule;
		copy.verificationSchedule = verificationSchedule;
		copy.verificationOverrideJobs = verificationOverrideJobs;
		copy.useConsolidationSchedule = useConsolidationSchedule;
		copy.consolidationSchedule = consolidationSchedule;
		copy.consolidationOverrideJobs = consolidationOverrideJobs;
		copy.useDetachSchedule = useDetachSchedule;
		copy.detachSchedule = detachSchedule;
		copy.attachSchedule = attachSchedule;
		copy.deleteAndRecreateOnAttach = deleteAndRecreateOnAttach;
		copy.selfHealDesired = selfHealDesired;
		copy.useSelfHealScheduleDesired = useSelfHealScheduleDesired;
		copy.selfHealScheduleDesired = selfHealScheduleDesired;
		copy.selfHealOverrideJobsDesired = selfHealOverrideJobsDesired;
		copy.useVerificationScheduleDesired = useVerificationScheduleDesired;
		copy.verificationScheduleDesired = verificationScheduleDesired;
		copy.verificationOverrideJobsDesired = verificationOverrideJobsDesired;
		copy.useConsolidationScheduleDesired = useConsolidationScheduleDesired;
		copy.consolidationScheduleDesired = consolidationScheduleDesired;
		copy.consolidationOverrideJobsDesired = consolidationOverrideJobsDesired;
		copy.useDetachScheduleDesired = useDetachScheduleDesired;
		copy.detachScheduleDesired = detachScheduleDesired;
		copy.attachScheduleDesired = attachScheduleDesired;
		copy.deleteAndRecreateOnAttachDesired = deleteAndRecreateOnAttachDesired;
		copy.lastUpdatedScheduledSelfHeal = lastUpdatedScheduledSelfHeal;
		copy.lastUpdatedVerificationSchedule = lastUpdatedVerificationSchedule;
		copy.lastUpdatedScheduledConsolidation = lastUpdatedScheduledConsolidation;
		copy.lastScheduledSelfHealRunAttempt = lastScheduledSelfHealRunAttempt;
		copy.lastScheduledVerificationRunAttempt = lastScheduledVerificationRunAttempt;
		copy.lastScheduledConsolidationRunAttempt = lastScheduledConsolidationRunAttempt;
		copy.lastScheduledDetachRunAttempt = lastScheduledDetachRunAttempt;
		copy.lastScheduledAttachRunAttempt = lastScheduledAttachRunAttempt;
		return copy;
	}

	/**
	 * Takes over every setting of the source, keeping this row's id.
	 */
	public void updateItem(BackupRepositoryMaintenanceInfo source) {
		this.selfHeal = source.selfHeal;
		this.useSelfHealSchedule = source.useSelfHealSchedule;
		this.selfHealSchedule = source.selfHealSchedule;
		this.selfHealOverrideJobs = source.selfHealOverrideJobs;
		this.useVerificationSchedule = source.useVerificationSchedule;
		this.verificationSchedule = source.verificationSchedule;
		this.verificationOverrideJobs = source.verificationOverrideJobs;
		this.useConsolidationSchedule = source.useConsolidationSchedule;
		this.consolidationSchedule = source.consolidationSchedule;
		this.consolidationOverrideJobs = source.consolidationOverrideJobs;
		this.useDetachSchedule = source.useDetachSchedule;
		this.detachSchedule = source.detachSchedule;
		this.attachSchedule = source.attachSchedule;
		this.deleteAndRecreateOnAttach = source.deleteAndRecreateOnAttach;
		this.selfHealDesired = source.selfHealDesired;
		this.useSelfHealScheduleDesired = source.useSelfHealScheduleDesired;
		this.selfHealScheduleDesired = source.selfHealScheduleDesired;
		this.selfHealOverrideJobsDesired = source.selfHealOverrideJobsDesired;
		this.useVerificationScheduleDesired = source.useVerificationScheduleDesired;
		this.verificationScheduleDesired = source.verificationScheduleDesired;
		this.verificationOverrideJobsDesired = source.verificationOverrideJobsDesired;
		this.useConsolidationScheduleDesired = source.useConsolidationScheduleDesired;
		this.consolidationScheduleDesired = source.consolidationScheduleDesired;
		this.consolidationOverrideJobsDesired = source.consolidationOverrideJobsDesired;
		this.useDetachScheduleDesired = source.useDetachScheduleDesired;
		this.detachScheduleDesired = source.detachScheduleDesired;
		this.attachScheduleDesired = source.attachScheduleDesired;
		this.deleteAndRecreateOnAttachDesired = source.deleteAndRecreateOnAttachDesired;
		this.lastUpdatedScheduledSelfHeal = source.lastUpdatedScheduledSelfHeal;
		this.lastUpdatedVerificationSchedule = source.lastUpdatedVerificationSchedule;
		this.lastUpdatedScheduledConsolidation = source.lastUpdatedScheduledConsolidation;
		this.lastScheduledSelfHealRunAttempt = source.lastScheduledSelfHealRunAttempt;
		this.lastScheduledVerificationRunAttempt = source.lastScheduledVerificationRunAttempt;
		this.lastScheduledConsolidationRunAttempt = source.lastScheduledConsolidationRunAttempt;
		this.lastScheduledDetachRunAttempt = source.lastScheduledDetachRunAttempt;
		this.lastScheduledAttachRunAttempt = source.lastScheduledAttachRunAttempt;
	}

	private static String toJson(Schedule schedule) {
		return schedule == null ? null : SerializationUtils.getSharedGsonInstance().toJson(new ScheduleHolder(schedule));
	}

	private static Schedule fromJson(String json) {
		if (json == null) {
			return null;
		}
		ScheduleHolder holder = SerializationUtils.getSharedGsonInstance().fromJson(json, ScheduleHolder.class);
		return holder == null ? null : holder.schedule;
	}

	private static final class ScheduleHolder {
		private Schedule schedule;

		private ScheduleHolder(Schedule schedule) {
			this.schedule = schedule;
		}
	}
}
