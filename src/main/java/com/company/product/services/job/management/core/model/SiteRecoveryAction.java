package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.ElementCollection;
import com.company.product.constants.CommonConstants.HvType;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "SiteRecoveryActions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryAction implements Identifiable {

    public enum ACTION_MODE {
        SEQUENTIAL,
        PARALLEL
    }

    public enum ERROR_HANDLING_MODE {
        STOP,
        CONTINUE
    }

    public enum TYPE {
        AWS_FAILBACK,
        AWS_FAILOVER,
        HYPERV_FAILBACK,
        HYPERV_FAILOVER,
        PROXMOX_FAILBACK,
        PROXMOX_FAILOVER,
        PROXMOX_START_VM,
        PROXMOX_STOP_VM,
        VMWARE_FAILBACK,
        VMWARE_FAILOVER,
        VMWARE_REAL_TIME_FAILOVER,
        SEND_EMAIL,
        SCRIPT
    }

    public enum WAITING_BEHAVIOR {
        WAIT,
        DO_NOT_WAIT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private Integer position;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job", insertable = false, updatable = false)
    private Job job;

    private HvType hvType;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "options")
    private JobOptions options;

    private String name;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryAction")
    @OrderBy("position")
    private List<JobObject> objects;

    private SiteRecoveryAction.TYPE type;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryAction")
    @OrderBy("position")
    private List<JobContainer> containers;

    @ElementCollection
    private List<String> excludedVid;

    private SiteRecoveryAction.WAITING_BEHAVIOR waitingBehavior;

    private SiteRecoveryAction.ACTION_MODE actionMode;

    private SiteRecoveryAction.ERROR_HANDLING_MODE errorHandlingMode;

    private String uuid;

    private Boolean enabled;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryFailoverActionDetails")
    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryFailbackActionDetails")
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "policyRuleGroup")
    private PolicyRuleGroup policyRuleGroup;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoveryRunScriptActionDetails")
    private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "siteRecoverySendEmailActionDetails")
    private SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails;

    /**
     * A hypervisor's action is of the hypervisor its type begins with: PROXMOX_FAILOVER is a Proxmox action.
     * A script action and a send-email action are of no hypervisor.
     */
    public HvType getHvType() {
        if (hvType != null) {
            return hvType;
        }
        return type == TYPE.SCRIPT || type == TYPE.SEND_EMAIL ? HvType.NONE
                : HvType.valueOf(type.name().substring(0, type.name().indexOf('_')));
    }
}
