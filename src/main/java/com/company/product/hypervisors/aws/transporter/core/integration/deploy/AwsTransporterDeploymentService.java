package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reaches transporters deployed on EC2 instances over SSH with the key pair they were deployed with.
 */
@Service
public class AwsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    static final int DEFAULT_SSH_PORT = 22;

    @Autowired
    private GenericResolver gr;

    /**
     * The EC2 instance the transporter was deployed on; null when the transporter has no deployment
     * info or its instance is not in the inventory.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        AwsDeploymentInfo info = th.getAwsDeploymentInfo();
        return info == null ? null : info.getEc2Instance();
    }

    /**
     * SSH to the transporter's host with the deployment's user name and private key.
     */
    @Override
    public SshConnectionInfo getSshConnectionInfo(final TransporterHost th) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    TransporterHost localTh = gr.reattach(th);
                    AwsDeploymentInfo info = localTh.getAwsDeploymentInfo();
                    int port = info.getSshPort() == null ? DEFAULT_SSH_PORT : info.getSshPort();
                    return (T) new SshConnectionInfo(localTh.getHost(), port, SshConnectionInfo.TARGET_OS.LINUX,
                            new LinuxPkiCredentials(info.getKeyMaterial(), info.getUserName(), null));
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
