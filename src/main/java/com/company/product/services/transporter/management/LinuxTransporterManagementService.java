package com.company.product.services.transporter.management;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Manages the system of Linux transporter VMs over SSH.
 */
@Service
public class LinuxTransporterManagementService {

    /**
     * Rewrites every /etc/fstab entry that names a device by path to name it by its file system
     * label, when it has one, so that mounts survive devices being renamed when volumes are
     * attached or detached.
     */
    private static final String FSTAB_BY_LABEL = "cp -p /etc/fstab /etc/fstab.bak"
            + " && for d in $(awk '$1 ~ /^\\/dev\\// {print $1}' /etc/fstab); do"
            + " l=$(blkid -s LABEL -o value \"$d\");"
            + " if [ -n \"$l\" ]; then sed -i \"s|^$d[[:space:]]|LABEL=$l |\" /etc/fstab; fi;"
            + " done";

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    public void changeBootConfigByLabel(SshConnectionInfo connectionInfo) throws TransporterServiceException {
        RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), null);
        Connection connection = null;
        try {
            connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            ExecuteResponse response = ssh.execCmd(builder.setUseCommandWrap(true).build(FSTAB_BY_LABEL));
            if (response.isFailure()) {
                throw new TransporterServiceException("changing the boot configuration of " + connectionInfo.getHost()
                        + " failed with exit code " + response.getExitCode() + ": " + response.getResult());
            }
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new TransporterServiceException(e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
