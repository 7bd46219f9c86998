package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An AWS account added to the inventory. Each editable credential has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Data
@Entity
@Table(name = "aws_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDiscoveryItem implements DiscoveryItem {

    public static final String ACCESS_KEY_COLUMN = "accessKey";

    /**
     * The AWS partition the account belongs to; its value is the partition's service domain.
     */
    public enum TYPE {
        GLOBAL("amazonaws.com"),
        CHINA("amazonaws.com.cn");

        private final String domain;

        TYPE(String domain) {
            this.domain = domain;
        }

        public String getDomain() {
            return domain;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKey;

    @Basic
    @Column(name = "AccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKeyPrevious;

    @Basic
    @Column(name = "SecretAccessKey", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKey;

    @Basic
    @Column(name = "SecretAccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKeyPrevious;

    /**
     * The id of the AWS account the credentials belong to.
     */
    @Basic
    @Column(name = "AccountId")
    private String accountId;

    @Basic
    @Column(name = "Type")
    private TYPE type;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * Takes the current values as the new applied snapshot.
     */
    public AwsDiscoveryItem applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        return this;
    }

    /**
     * Restores the last applied snapshot.
     */
    public AwsDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        return this;
    }

    /**
     * True when a credential differs from its snapshot; a name-only edit is not critical.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
                || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    /**
     * Condition is always derived from stateInfo, so it cannot be set directly.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }
}
