package com.company.product.services.reboot.core;

import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.operation.RebootOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RebootService {

    @Autowired
    private RebootOperation rebootOperation;

    /**
     * A copy of the current state of the product restart.
     */
    public RebootStateHolder getRebootState() {
        return rebootOperation.getRebootState();
    }
}
