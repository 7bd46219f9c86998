package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the job-level actions of tape jobs: devices, media pools and cartridges are reached
 * through the tape services.
 */
public abstract class AbstractJobTapeAction extends AbstractJobAction {

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
}
