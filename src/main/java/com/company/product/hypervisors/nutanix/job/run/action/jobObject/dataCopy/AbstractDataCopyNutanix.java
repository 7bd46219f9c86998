package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the Nutanix data copy actions: the shared data copy steps with the Nutanix plugin types
 * at hand.
 */
public abstract class AbstractDataCopyNutanix
		extends AbstractDataCopy
{
	@Autowired
	protected NutanixPluginDtoHelperService nutanixPluginDtoHelperService;
}
