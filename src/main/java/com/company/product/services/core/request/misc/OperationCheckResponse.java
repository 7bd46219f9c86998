package com.company.product.services.core.request.misc;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether an operation on an item can proceed, the items that block it, and the job that owns the item, if one does.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OperationCheckResponse {

	private List<? extends Identifiable> blockingItems;
	private boolean canProceed;
	private Identifiable checkedItem;
	private Job owningJob;

	public OperationCheckResponse(List<? extends Identifiable> blockingItems, Job owningJob, boolean canProceed) {
		this.blockingItems = blockingItems;
		this.owningJob = owningJob;
		this.canProceed = canProceed;
	}
}
