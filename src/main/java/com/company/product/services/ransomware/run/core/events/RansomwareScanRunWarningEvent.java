package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.AccessLevel;
import lombok.Getter;

@EventObject(
		id = "rd11",
		uuid = "DD0B3042E3244461AF2383504526000C",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RansomwareScanRunWarningEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {
	@Getter(AccessLevel.NONE)
	private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();
	private String[] relatedVids;
	private Long lParam;

	public RansomwareScanRunWarningEvent(String sourceName, String sourceType, String sourceRepositoryVid, String reason,
			Long activityId)
	{
		setL7Title("services.ransomware.scan.run.warning.title", sourceName, sourceType);
		// Unlike the title, the description carries only reason, passed through as is; a null is
		// not replaced with a fallback as in the failed event.
		setL7Description("services.ransomware.scan.run.warning.text", reason);
		lParam = activityId;
		// Only the repository is linked; no savepoint id is kept.
		setRelatedVids(sourceRepositoryVid);
	}

	public Long getRParam() {
		return rParam;
	}

	public void setRelatedVids(String... relatedVids) {
		this.relatedVids = relatedVids;
	}
}
