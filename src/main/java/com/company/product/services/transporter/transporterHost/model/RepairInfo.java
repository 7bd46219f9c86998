/*
 * Persists a repair that a host needs and tracks how often it has been attempted. raisedFor
 * creates the record, appliesTo matches it to a host, and isCooledDown gates each new try.
 * startAttempt counts a try and stamps its time, while releaseAttempt takes the count back but
 * leaves the timestamp. attempts and lastAttempt are the state these methods share.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

@Entity (name = "RnRepairInfo")
@Table (name = "RemoteNodesRepairInfo")
@Access (value = AccessType.FIELD)
@Cache (usage = CacheConcurrencyStrategy. READ_WRITE)
public class RepairInfo
    implements Identifiable
{

/*  Public static methods  */

    public static RepairInfo raisedFor(String host)
    {
        // Zero attempts and a null lastAttempt make isCooledDown true at once, so a fresh record
        // can be tried immediately.
        return new RepairInfo().setNeededSince( DatetimeUtils.getCurrentDatetime() )
                               .setHost(host)
                               .setAttempts(0)
                               .setLastAttempt(null);
    }

/*  Public methods  */

    public boolean appliesTo(String currentHost)
    {
        // Both sides are trimmed and null becomes empty, so " NodeA " matches "nodea", and a null
        // host matches a null or blank currentHost.
        return StringUtils.trimToEmpty(currentHost)
                          .equalsIgnoreCase( StringUtils.trimToEmpty(host) );
    }

    public boolean isCooledDown(DateTime now, int cooldownSeconds)
    {
        // Whole seconds are counted: with lastAttempt 10:00:00, now 10:00:30 and cooldownSeconds
        // 30, the result is true. A now earlier than lastAttempt gives a negative count.
        return (lastAttempt == null)  ||
               ( Seconds.secondsBetween(lastAttempt, now).getSeconds() >= cooldownSeconds );
    }

    public int startAttempt()
    {
        // Returns the count including this try, for example 1 on a new record.
        attempts++;
        lastAttempt = DatetimeUtils.getCurrentDatetime();
        return attempts;
    }

    public void releaseAttempt()
    {
        // Clamped so the count never goes below zero; lastAttempt is left unchanged, so the
        // cooldown still runs from the released try.
        attempts = Math.max(0, (attempts - 1));
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return null;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public DateTime getNeededSince()
    {
        return neededSince;
    }

    public RepairInfo setNeededSince(DateTime neededSince)
    {
        this.neededSince = neededSince;
        return this;
    }

    public String getHost()
    {
        return host;
    }

    public RepairInfo setHost(String host)
    {
        this.host = host;
        return this;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public RepairInfo setAttempts(int attempts)
    {
        this.attempts = attempts;
        return this;
    }

    public DateTime getLastAttempt()
    {
        return lastAttempt;
    }

    public RepairInfo setLastAttempt(DateTime lastAttempt)
    {
        this.lastAttempt = lastAttempt;
        return this;
    }

    @Override
    public String toString()
    {
        // id and lastAttempt are left out of this text.
        return "RepairInfo{" +
                "host=" + host +
                ", neededSince=" + neededSince +
                ", attempts=" + attempts +
                '}';
    }

/*  Attributes  */
    @Id
    @GeneratedValue (strategy = GenerationType.IDENTITY)
    @Column (name = "Id")
    private Long id;

    // Stored as epoch milliseconds by the custom type; the column is non-null, so this must be set
    // before persisting, as raisedFor does.
    @Column (name = "NeededSince", nullable = false)
    @Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime neededSince;

    @Basic
    @Column (name = "Host", nullable = true)
    private String host;

    @Basic
    @Column (name = "Attempts", nullable = false)
    private int attempts;

    // Null here means no try has been made yet, and isCooledDown treats it as cooled down.
    @Column (name = "LastAttempt", nullable = true)
    @Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastAttempt;
}
