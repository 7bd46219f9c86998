/*
 * Maps one row of RansomwareMonitoringReportDetail, the ransomware scan result for one source in a
 * report, with its job name, savepoint creation time and detection time. Lombok generates the
 * other getters and setters, toString, equals and hashCode, and the setters return this for
 * chaining.
 */
package com.company.product.services.datasecurity.report.core.model.ransomware;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "RansomwareMonitoringReportDetail")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Data
@EqualsAndHashCode
@Accessors(chain = true)
public class RansomwareMonitoringReportDetail implements Identifiable
{
   public static final String FIELD_REPORT_ID = "reportId";
   public static final String FIELD_SCAN_STATUS = "scanStatus";

   /**
    * Lombok's equals and hashCode cover every instance field including this one, so an instance's
    * hash code changes once the database assigns the id.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;
   @Basic
   @Column(name = "ReportId", nullable = false)
   private Long reportId;
   @Basic
   @Column(name = "SourceId", nullable = false)
   private Long sourceId;
   @Basic
   @Column(name = "SourceName", nullable = false)
   private String sourceName;
   @Basic
   @Column(name = "JobName", nullable = false)
   private String jobName;
   @Basic
   @Column(name = "ScanStatus", nullable = false)
   private SavepointRansomwareScan.SCAN_STATUS scanStatus;

   @Column(name = "SavepointCreatedDate", nullable = false)
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime savepointCreatedDate;

   /**
    * Both dates are mapped NOT NULL and stored through the named Hibernate type, so each must be
    * set before insert.
    */
   @Column(name = "DetectionDate", nullable = false)
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime detectionDate;

   @Override
   public Long getId()
   {
      return id;
   }

   /**
    * Reports the source name as the identifying name.
    */
   @Override
   public String getName()
   {
      return sourceName;
   }
}
