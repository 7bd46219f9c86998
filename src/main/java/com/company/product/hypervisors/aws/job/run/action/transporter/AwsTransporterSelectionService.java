package com.company.product.hypervisors.aws.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporter selection for AWS EC2. An instance runs on no host that the product knows, so the
 * region of the instance is its only source object of a transporter mapping, and its transporter is
 * fixed: one deployed in its region, else the first accessible transporter that supports AWS.
 */
@Service
public class AwsTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * The plugin reaches an instance through the AWS API, so no host is probed for it.
     */
    @Override
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine vm) throws Exception {
        if (!(vm instanceof Ec2Instance)) {
            return null;
        }
        Region region = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(gr.reattach((Ec2Instance) vm).getRegion());
            }
        });
        return awsTransporterHostService.getTransportersByRegion(region).stream().filter(TransporterHost::isAccessible).findFirst()
                .orElseGet(() -> transporterService.getAllTransporters().stream()
                        .filter(th -> th.isAccessible() && isTransporterSupportsHvType(th, CommonConstants.HvType.AWS)).findFirst().orElse(null));
    }

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        if (!(sourceObject instanceof Ec2Instance)) {
            return new Identifiable[0];
        }
        try {
            Region region = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.reattach(gr.reattach((Ec2Instance) sourceObject).getRegion());
                }
            });
            return new Identifiable[]{region};
        } catch (Exception e) {
            throw new TransporterSelectionException(e);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }
}
