package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Base for the site recovery alarms that list, behind their more link, what went wrong for each
 * object of the action. The list travels serialized in customInfo.
 */
public abstract class AbstractSiteRecoveryMoreLinkEvent extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The serialized form of the list: a heading for the object column and one verdict per object.
     */
    public static class Custom {
        private String type;
        private List<RunSiteRecoveryActionResponse.Verdict> verdicts;

        public Custom(String type, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
            this.type = type;
            this.verdicts = verdicts;
        }

        public String getType() {
            return type;
        }

        public List<RunSiteRecoveryActionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    private byte[] customInfo;

    protected AbstractSiteRecoveryMoreLinkEvent(String id, Job job, SiteRecoveryAction action, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        setJobInfo(EventJobInfo.create(job.getId()));
        Object actionName = SiteRecoveryActionUtils.getActionNameWithPosition(action);
        setL7Title("notification." + id + ".title", actionName, job.getName());
        setL7Description("notification." + id + ".text", actionName, job.getName(), verdicts.size());
        Custom custom = new Custom(Lang.get("services.event.more.sr.object"), verdicts);
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
