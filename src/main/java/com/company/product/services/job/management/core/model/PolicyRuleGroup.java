/*
 * Persists a group of PolicyRule entries combined by ALL or ANY, along with an optional hypervisor
 * type and monitoring flag. The group owns the rule relationship. Its join column writes each
 * rule's PolicyRuleGroupId, every persistence operation cascades to the rules, and rules dropped
 * from the list are deleted.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "PolicyRuleGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class PolicyRuleGroup implements Identifiable {

    /**
     * Strings equal to the field names isMonitoring and hvType; renaming either field means
     * updating the matching constant.
     */
    public static final String FIELD_IS_MONITORING = "isMonitoring";
    public static final String FIELD_IS_HVTYPE = "hvType";

    /**
     * Decides whether the group's rules must all hold or any one suffices; isAllCondition tests
     * for ALL.
     */
    public enum CONDITION {
        ALL, ANY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Loaded lazily and sorted by the SQL clause id ASC, not by each rule's position column; the
     * join column is non-null, so every saved rule belongs to a group.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<PolicyRule> policyRules;

    @Basic
    @Column(name = "HvType", nullable = true)
    private CommonConstants.HvType hvType;

    /**
     * Nullable Boolean, so getMonitoring can return null as well as true or false.
     */
    @Basic
    @Column(name = "IsMonitoring", nullable = true)
    private Boolean isMonitoring;

    public List<PolicyRule> getPolicyRules() {
        return policyRules;
    }

    public CONDITION getCondition() {
        return condition;
    }

    public CONDITION getCondition_2() {
        return condition;
    }

    @Override
    public Long getId() {
        return id;
    }

    public PolicyRuleGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return null;
    }

    public PolicyRuleGroup setCondition(CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public PolicyRuleGroup setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
        return this;
    }

    /**
     * A null condition yields false, the same result as ANY.
     */
    public boolean isAllCondition() {
        return getCondition() == CONDITION.ALL;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public PolicyRuleGroup setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Boolean getMonitoring() {
        return isMonitoring;
    }

    public PolicyRuleGroup setMonitoring(Boolean monitoring) {
        isMonitoring = monitoring;
        return this;
    }

    /**
     * Omits the rules, so printing never initialises the lazy collection.
     */
    @Override
    public String toString() {
        return "PolicyRuleGroup{" +
                "\n" + "id=" + id +
                ",\n condition=" + condition +
                '}';
    }

    /**
     * Also prints each rule through PolicyRule.toString, which loads the lazy list; a null
     * policyRules throws NullPointerException.
     */
    public String toStringExtended() {
        return "PolicyRuleGroup{" +
                "\n" + "id=" + id +
                ",\n condition=" + condition +
                ",\n policyRules=" + policyRules.toString() +
                '}';
    }
}
