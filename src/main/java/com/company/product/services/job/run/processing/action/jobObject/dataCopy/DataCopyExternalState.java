/*
 * Holds a mutable list of plugin failure reasons, read and appended through its Lombok-generated
 * getter; the list starts with capacity three.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class DataCopyExternalState {

	@Getter
	private final List<ExtendedCallResult.REASON> pluginFailureReasonHistory = new ArrayList<>(3);
}
