package com.company.product.hypervisors.hyperv.job.run.action.jobObject.differential;

import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectDifferentialMode;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectDifferentialMode.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SelectDifferentialMode extends AbstractSelectDifferentialMode {

    public static final String BEAN_NAME = "HypervSelectDifferentialMode";

    @Autowired
    private HypervDifferentialSelectionService differentialSelectionService;

    @Override
    protected AbstractDifferentialSelectionService getDifferentialSelectionService() {
        return differentialSelectionService;
    }

    @Override
    protected AbstractGetDifferentialModeRequest createRequest() {
        return new HypervGetDifferentialModeRequest();
    }
}
