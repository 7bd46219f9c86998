/*
 * Stores an alert record in the StateAlerts table with an error code, title, description and
 * free-form custom info, using Hibernate's second-level cache with read-write concurrency. Setters
 * return the instance so calls can be chained. The description and custom-info setters shorten
 * their input to fit the column, and cloneInstance copies through those same setters.
 */
package com.company.product.services.core.state;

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

@Entity
@Table(name = "StateAlerts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Alert
{
    /**
     * Upper bound that StringUtils.left applies in the constructor and in setDescription: a
     * 3,000-character description keeps its first 2,047 characters, while shorter or null values
     * pass through unchanged.
     */
    public final static int MAX_DESCRIPTION_LENGTH = 2_047;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ErrorCode", nullable = false)
    private Long errorCode;

    @Basic
    @Column(name = "Title", nullable = true,
        columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String title;

    @Basic
    @Column(name = "Description", nullable = true,
        columnDefinition = "VARCHAR(2048) NOT NULL DEFAULT ''")
    private String description;

    @Basic
    @Column(name = "CustomInfo", nullable = true, length = 512)
    private String customInfo;

    public Alert()
    {
    }

    /**
     * Shortens the description the same way setDescription does, but keeps the title as given and
     * leaves customInfo null.
     */
    public Alert(Long errorCode, String title, String description)
    {
        this.errorCode = errorCode;
        this.title = title;
        this.description = StringUtils.left(description, MAX_DESCRIPTION_LENGTH);
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Long getErrorCode()
    {
        return errorCode;
    }

    public Alert setErrorCode(Long errorCode)
    {
        this.errorCode = errorCode;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public Alert setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public Alert setDescription(String description)
    {
        this.description = StringUtils.left(description, MAX_DESCRIPTION_LENGTH);
        return this;
    }

    public String getCustomInfo()
    {
        return customInfo;
    }

    public Alert setCustomInfo(String customInfo)
    {
        // Keeps at most 512 characters, matching the column length; a null value stays null.
        this.customInfo = StringUtils.left(customInfo, 512);
        return this;
    }

    public Alert cloneInstance()
    {
        // Copies every field except id, so the copy is a new, unsaved entity. The description and
        // customInfo pass through the shortening setters again, which leaves values that already
        // fit unchanged.
        return new Alert()
            .setErrorCode(this.getErrorCode())
            .setTitle(this.getTitle())
            .setDescription(this.getDescription())
            .setCustomInfo(this.getCustomInfo());
    }

    @Override
    public String toString()
    {
        return "Alert{" +
            "id=" + id +
            ", errorCode=" + errorCode +
            ", title='" + title + '\'' +
            ", description='" + description + '\'' +
            ", customInfo='" + customInfo + '\'' +
            '}';
    }
}
