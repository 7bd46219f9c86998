package com.company.product.services.bandwidth.core;

import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the bandwidth throttling rules and the jobs that they target.
 */
@Service
public class BandwidthThrottlingService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates the rule, or updates the one with the request's id, and returns its id.
     */
    public Long save(SaveBandwidthThrottlingRuleRequest request) throws BandwidthThrottlingServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    BandwidthThrottlingRule rule = request.getId() == null ? new BandwidthThrottlingRule()
                            : gr.get(BandwidthThrottlingRule.class, request.getId());
                    rule.setName(request.getName())
                            .setType(request.getType())
                            .setLimitNumber(request.getLimitNumber())
                            .setLimitUnit(request.getLimitUnit())
                            .setState(request.getState())
                            .setTargetVids(request.getTargetVids() == null ? new HashSet<>() : new HashSet<>(request.getTargetVids()))
                            .setSchedule(request.getSchedule());
                    return (T) gr.save(rule).getId();
                }
            });
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    public void remove(Long... ids) throws BandwidthThrottlingServiceException {
        try {
            gr.write(() -> {
                List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
                for (BandwidthThrottlingRule rule : rules) {
                    gr.remove(rule);
                }
            });
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    public void disableSelectedRules(List<BandwidthThrottlingRule> rules) throws BandwidthThrottlingServiceException {
        setState(rules, false);
    }

    /**
     * A rule with a schedule waits on it; one without is in force at once.
     */
    public void enableSelectedRules(List<BandwidthThrottlingRule> rules) throws BandwidthThrottlingServiceException {
        setState(rules, true);
    }

    private void setState(List<BandwidthThrottlingRule> rules, boolean enabled) throws BandwidthThrottlingServiceException {
        try {
            gr.write(() -> {
                for (BandwidthThrottlingRule rule : rules) {
                    BandwidthThrottlingRule local = gr.reattach(rule);
                    if (!enabled) {
                        local.setState(BandwidthThrottlingRule.STATE.DISABLED);
                    } else {
                        local.setState(local.getSchedule() != null ? BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE
                                : BandwidthThrottlingRule.STATE.ACTIVE);
                    }
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    /**
     * Keeps in the list only the rules whose schedule is the given one.
     */
    public void filterListByScheduleItems(List<BandwidthThrottlingRule> rules, Schedule schedule) {
        rules.removeIf(rule -> !Objects.equals(rule.getSchedule(), schedule));
    }

    /**
     * Makes the job with the given vid a target of the per-job rules with the given ids, and of no other rule.
     */
    public void setRuleTarget(String jobVid, List<Long> ruleIds) throws BandwidthThrottlingServiceException {
        try {
            gr.write(() -> {
                List<BandwidthThrottlingRule> rules = gr.getAll(BandwidthThrottlingRule.class);
                for (BandwidthThrottlingRule rule : rules) {
                    boolean target = BandwidthThrottlingRule.TYPE.PERJOB.equals(rule.getType()) && ruleIds.contains(rule.getId());
                    boolean changed = target ? rule.getTargetVids().add(jobVid) : rule.getTargetVids().remove(jobVid);
                    if (changed) {
                        gr.save(rule);
                    }
                }
            });
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }
}
