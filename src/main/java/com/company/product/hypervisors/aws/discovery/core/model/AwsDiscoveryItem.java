package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractCloudAccountDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An AWS account added to the inventory. Each editable credential has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "aws_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDiscoveryItem extends AbstractCloudAccountDiscoveryItem<AwsDiscoveryItem, StateInfo> {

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

    /**
     * The id of the AWS account the credentials belong to.
     */
    @Basic
    @Column(name = "AccountId")
    private String accountId;

    @Basic
    @Column(name = "Type")
    private TYPE type;
}
