package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.transporter.core.call.EditTransporterResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds, deploys and edits the transporters installed on physical machines, tied to their machine
 * by physical deployment info.
 */
@Service
public class PhysicalTransporterService {

    @Autowired
    private ManagePhysicalTransporterOperation managePhysicalTransporterOperation;

    /**
     * Registers the transporter found installed on the machine; it is discovered afterwards.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.add(request);
    }

    /**
     * Registers a transporter to be deployed on the machine; the discovery that follows deploys
     * it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.deploy(request);
    }

    /**
     * Edits a transporter already on the machine, e.g. one found there by a refresh.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EditTransporterResponse update(UpdatePhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        try {
            return managePhysicalTransporterOperation.update(request);
        } catch (Throwable t) {
            throw new PhysicalTransporterServiceException(t);
        }
    }
}
