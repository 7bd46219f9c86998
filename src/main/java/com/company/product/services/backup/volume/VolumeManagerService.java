package com.company.product.services.backup.volume;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ch.ethz.ssh2.Connection;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateVolumeResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.ec2.model.VolumeState;

/**
 * Manages the EBS volumes of Amazon EBS repositories: the volumes are created as chunks of equal
 * size, attached to the transporter instance and joined into one LVM logical volume, optionally
 * LUKS encrypted, that holds the repository's file system. The file system is registered in
 * /etc/fstab (and the encrypted device in /etc/crypttab), so that it can be mounted again after a
 * restart of the instance. Volume operations go through EC2, file system operations through SSH to
 * the transporter.
 */
@Service
public class VolumeManagerService {

    static final String VOLUME_GROUP = "repository_vg";
    static final String LOGICAL_VOLUME = "repository_lv";
    static final String CRYPT_NAME = "repository_crypt";
    static final String PLAIN_DEVICE = "/dev/" + VOLUME_GROUP + "/" + LOGICAL_VOLUME;
    static final String CRYPT_DEVICE = "/dev/mapper/" + CRYPT_NAME;
    static final String REPOSITORY_TAG = "RepositoryVolume";

    private static final long GIB = 1024L * 1024 * 1024;
    private static final long POLL_INTERVAL_MS = 5000;
    private static final int MAX_POLLS = 120;
    private static final int SSH_TIMEOUT_SECONDS = 3600;
    private static final String FIRST_DEVICE_LETTERS = "fghijklmnopqrstuvwxyz";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Activates the volume group and mounts what fstab lists.
     *
     * @return whether the repository's file system is mounted afterwards
     */
    public boolean tryToMount(MountRequest request) throws VolumeManagerServiceException {
        String device = getDevice(request.getEncrypted());
        ExecuteResponse response = exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "sudo -n vgchange -ay " + VOLUME_GROUP + " >/dev/null 2>&1; "
                        + (Boolean.TRUE.equals(request.getEncrypted()) ? "sudo -n cryptdisks_start " + CRYPT_NAME + " >/dev/null 2>&1; " : "")
                        + "sudo -n mount -a; findmnt -rn -S " + device);
        return response.isSuccess();
    }

    public boolean isMounted(IsMountedRequest request) throws VolumeManagerServiceException {
        return exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "findmnt -rn -S " + getDevice(request.getEncrypted())).isSuccess();
    }

    /**
     * Repositories made by older versions registered their file system without nofail, so that an
     * instance could not boot while a volume was missing; the option is added to their fstab line.
     */
    public void fixOldRepository(FixOldRepositoryRequest request) throws VolumeManagerServiceException {
        ExecuteResponse response = exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "sudo -n sed -i -E '/(" + VOLUME_GROUP + "|" + CRYPT_NAME + ")/{/nofail/!s/(\\s+)(defaults)(\\s+)/\\1\\2,nofail\\3/}' /etc/fstab");
        if (response.isFailure()) {
            throw new VolumeManagerServiceException("cannot update /etc/fstab on " + request.getHost() + ": " + response.getResult());
        }
    }

    /**
     * The total size of the repository volumes attached to the instance, the size of one of them,
     * and their type. The root volume of the instance is not counted.
     */
    public GetVolumeInfoResponse getVolumeInfo(GetVolumeInfoRequest request) throws VolumeManagerServiceException {
        try {
            List<Volume> volumes = getRepositoryVolumes(request.getCloud().getEc2(), request.getInstanceId());
            long capacity = 0;
            for (Volume volume : volumes) {
                capacity += volume.size() * GIB;
            }
            GetVolumeInfoResponse response = new GetVolumeInfoResponse().setExternalCapacity(capacity);
            if (!volumes.isEmpty()) {
                response.setExternalChunkSize(volumes.get(0).size() * GIB).setVolumeType(volumes.get(0).volumeTypeAsString());
            }
            return response;
        } catch (Exception e) {
            throw new VolumeManagerServiceException(e);
        }
    }

    /**
     * Creates as many chunks as the storage size needs, attaches them, builds the logical volume
     * and its file system, and mounts it on the repository path.
     */
    public void createRepositoryVolumes(CreateRepositoryVolumesRequest request) throws VolumeManagerServiceException {
        ProgressListener pl = request.getProgressListener();
        try {
            long chunkSize = request.getChunkSize();
            int chunks = (int) Math.max(1, (request.getStorageSize() + chunkSize - 1) / chunkSize);
            List<String> attachedDevices = new ArrayList<>();
            List<String> volumeIds = createAndAttachVolumes(request.getCloud(), request.getInstance(), chunks, chunkSize,
                    request.getVolumeType(), request.getEncrypted(), pl, 0, 60, attachedDevices);
            StringBuilder script = new StringBuilder("set -e; ");
            String devices = appendDeviceLookup(script, volumeIds, attachedDevices);
            script.append("sudo -n pvcreate -ff -y ").append(devices).append("; ")
                    .append("sudo -n vgcreate ").append(VOLUME_GROUP).append(' ').append(devices).append("; ")
                    .append("sudo -n lvcreate -y -l 100%FREE -n ").append(LOGICAL_VOLUME).append(' ').append(VOLUME_GROUP).append("; ");
            String device = PLAIN_DEVICE;
            if (Boolean.TRUE.equals(request.getEncrypted())) {
                String password = quote(request.getEncryptionPassword());
                script.append("printf '%s' ").append(password).append(" | sudo -n cryptsetup -q luksFormat ").append(PLAIN_DEVICE).append(" -; ")
                        .append("printf '%s' ").append(password).append(" | sudo -n cryptsetup luksOpen ").append(PLAIN_DEVICE).append(' ').append(CRYPT_NAME).append(" -; ")
                        .append("echo '").append(CRYPT_NAME).append(' ').append(PLAIN_DEVICE).append(" none luks,nofail' | sudo -n tee -a /etc/crypttab >/dev/null; ");
                device = CRYPT_DEVICE;
            }
            String path = quote(request.getOsPath());
            script.append("sudo -n mkfs.ext4 -q ").append(device).append("; ")
                    .append("sudo -n mkdir -p ").append(path).append("; ")
                    .append("printf '%s\\n' ").append(quote(device + " " + fstabPath(request.getOsPath()) + " ext4 defaults,nofail 0 2")).append(" | sudo -n tee -a /etc/fstab >/dev/null; ")
                    .append("sudo -n mount ").append(device).append(' ').append(path);
            ExecuteResponse response = exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), script.toString());
            if (response.isFailure()) {
                throw new VolumeManagerServiceException("cannot create the repository file system on " + request.getHost() + ": " + response.getResult());
            }
            report(pl, 100);
        } catch (VolumeManagerServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new VolumeManagerServiceException(e);
        }
    }

    /**
     * Unmounts the repository file system, drops it from fstab and crypttab, deactivates the volume
     * group, then detaches and deletes the repository volumes of the instance.
     */
    public void deleteRepositoryVolumes(DeleteRepositoryVolumesRequest request) throws VolumeManagerServiceException {
        try {
            String path = quote(request.getOsPath());
            exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                    "sudo -n umount " + path + " >/dev/null 2>&1; "
                            + (Boolean.TRUE.equals(request.getEncrypted()) ? "sudo -n cryptsetup luksClose " + CRYPT_NAME + " >/dev/null 2>&1; " : "")
                            + "sudo -n sed -i '/" + VOLUME_GROUP + "\\|" + CRYPT_NAME + "/d' /etc/fstab; "
                            + "sudo -n sed -i '/" + CRYPT_NAME + "/d' /etc/crypttab 2>/dev/null; "
                            + "sudo -n vgchange -an " + VOLUME_GROUP + " >/dev/null 2>&1; true");
            Ec2Client ec2 = request.getCloud().getEc2();
            String instanceId = request.getInstance().getInstanceId();
            List<Volume> volumes = getRepositoryVolumes(ec2, instanceId);
            for (Volume volume : volumes) {
                ec2.detachVolume(r -> r.volumeId(volume.volumeId()).instanceId(instanceId));
            }
            for (Volume volume : volumes) {
                waitForState(ec2, volume.volumeId(), VolumeState.AVAILABLE);
                ec2.deleteVolume(r -> r.volumeId(volume.volumeId()));
            }
            alerter.info("Deleted {} volume(s) of repository {}", volumes.size(), request.getRepositoryName());
        } catch (Exception e) {
            throw new VolumeManagerServiceException(e);
        }
    }

    /**
     * Adds the chunks to the volume group and grows the logical volume and its file system over
     * them. A failure after the volumes were attached is reported with volumeDown, since the
     * repository then runs on a partly extended volume group.
     */
    public ResizeRepositoryResponse resizeRepository(ResizeRepositoryRequest request) throws VolumeManagerServiceException {
        ProgressListener pl = request.getProgressListener();
        List<String> volumeIds;
        List<String> attachedDevices = new ArrayList<>();
        try {
            volumeIds = createAndAttachVolumes(request.getCloud(), request.getInstance(), request.getChunks(), request.getChunkSize(),
                    request.getVolumeType(), request.getEncrypted(), pl, 0, 60, attachedDevices);
        } catch (Exception e) {
            alerter.error(e);
            return new ResizeRepositoryResponse().setSuccess(false).setReason(e.getMessage());
        }
        StringBuilder script = new StringBuilder("set -e; ");
        String devices = appendDeviceLookup(script, volumeIds, attachedDevices);
        script.append("sudo -n pvcreate -ff -y ").append(devices).append("; ")
                .append("sudo -n vgextend ").append(VOLUME_GROUP).append(' ').append(devices).append("; ")
                .append("sudo -n lvextend -l +100%FREE ").append(PLAIN_DEVICE).append("; ");
        String device = PLAIN_DEVICE;
        if (Boolean.TRUE.equals(request.getEncrypted())) {
            script.append("printf '%s' ").append(quote(request.getEncryptionPassword()))
                    .append(" | sudo -n cryptsetup resize ").append(CRYPT_NAME).append(" -; ");
            device = CRYPT_DEVICE;
        }
        script.append("sudo -n resize2fs ").append(device);
        ExecuteResponse response = exec(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), script.toString());
        report(pl, 100);
        if (response.isFailure()) {
            return new ResizeRepositoryResponse().setSuccess(false).setVolumeDown(true).setReason(response.getResult());
        }
        return new ResizeRepositoryResponse().setSuccess(true);
    }

    private static String getDevice(Boolean encrypted) {
        return Boolean.TRUE.equals(encrypted) ? CRYPT_DEVICE : PLAIN_DEVICE;
    }

    private static String fstabPath(String path) {
        return path == null ? "" : path.replace("\\", "\\134").replace(" ", "\\040").replace("\t", "\\011").replace("\n", "\\012");
    }

    /**
     * Appends to the script the lookup of the local device of each volume (by its EBS serial on
     * NVMe instances, by the attachment name otherwise, or its xvd form) into shell variables, and
     * returns the list of those variables.
     */
    private static String appendDeviceLookup(StringBuilder script, List<String> volumeIds, List<String> attachedDevices) {
        StringBuilder devices = new StringBuilder();
        for (int i = 0; i < volumeIds.size(); i++) {
            String serial = volumeIds.get(i).replace("-", "");
            script.append("d").append(i).append("=$(readlink -f /dev/disk/by-id/nvme-Amazon_Elastic_Block_Store_").append(serial)
                    .append(" 2>/dev/null || true); ")
                    .append("[ -b \"$d").append(i).append("\" ] || d").append(i).append("=$(lsblk -dpno NAME,SERIAL | awk '$2==\"")
                    .append(serial).append("\"{print $1}'); ")
                    .append("[ -b \"$d").append(i).append("\" ] || d").append(i).append("=$(readlink -f ").append(attachedDevices.get(i)).append(" 2>/dev/null || true); ")
                    .append("[ -b \"$d").append(i).append("\" ] || d").append(i).append('=').append(attachedDevices.get(i).replace("/dev/sd", "/dev/xvd")).append("; ");
            devices.append(" \"$d").append(i).append('"');
        }
        return devices.toString().trim();
    }

    private List<String> createAndAttachVolumes(AwsEc2Cloud cloud, Ec2Instance instance, int chunks, long chunkSize, String volumeType,
                                                Boolean encrypted, ProgressListener pl, int fromProgress, int toProgress,
                                                List<String> attachedDevices) throws Exception {
        Ec2Client ec2 = cloud.getEc2();
        String instanceId = instance.getInstanceId();
        String zone = ec2.describeInstances(r -> r.instanceIds(instanceId)).reservations().get(0).instances().get(0).placement().availabilityZone();
        int sizeGib = (int) Math.max(1, chunkSize / GIB);
        Set<String> usedDevices = new HashSet<>();
        for (Volume volume : ec2.describeVolumes(r -> r.filters(Filter.builder().name("attachment.instance-id").values(instanceId).build())).volumes()) {
            volume.attachments().forEach(attachment -> usedDevices.add(attachment.device()));
        }
        List<String> volumeIds = new ArrayList<>();
        for (int i = 0; i < chunks; i++) {
            CreateVolumeResponse created = ec2.createVolume(r -> r.availabilityZone(zone)
                    .size(sizeGib)
                    .volumeType(volumeType)
                    .encrypted(Boolean.TRUE.equals(encrypted))
                    .tagSpecifications(TagSpecification.builder().resourceType(ResourceType.VOLUME)
                            .tags(Tag.builder().key(REPOSITORY_TAG).value(instanceId).build()).build()));
            volumeIds.add(created.volumeId());
            report(pl, fromProgress + (toProgress - fromProgress) * (i + 1) / (2 * chunks));
        }
        for (int i = 0; i < volumeIds.size(); i++) {
            String volumeId = volumeIds.get(i);
            waitForState(ec2, volumeId, VolumeState.AVAILABLE);
            String device = nextFreeDevice(usedDevices);
            usedDevices.add(device);
            attachedDevices.add(device);
            ec2.attachVolume(r -> r.volumeId(volumeId).instanceId(instanceId).device(device));
            waitForState(ec2, volumeId, VolumeState.IN_USE);
            report(pl, fromProgress + (toProgress - fromProgress) * (chunks + i + 1) / (2 * chunks));
        }
        return volumeIds;
    }

    private static String nextFreeDevice(Set<String> usedDevices) {
        for (char letter : FIRST_DEVICE_LETTERS.toCharArray()) {
            String device = "/dev/sd" + letter;
            if (!usedDevices.contains(device) && !usedDevices.contains("/dev/xvd" + letter)) {
                return device;
            }
        }
        throw new IllegalStateException("no free device name left on the instance");
    }

    /**
     * The volumes that were created for a repository and are attached to the instance.
     */
    private static List<Volume> getRepositoryVolumes(Ec2Client ec2, String instanceId) {
        return ec2.describeVolumes(r -> r.filters(
                Filter.builder().name("attachment.instance-id").values(instanceId).build(),
                Filter.builder().name("tag-key").values(REPOSITORY_TAG).build())).volumes();
    }

    private static void waitForState(Ec2Client ec2, String volumeId, VolumeState state) throws InterruptedException, VolumeManagerServiceException {
        for (int poll = 0; poll < MAX_POLLS; poll++) {
            List<Volume> volumes = ec2.describeVolumes(r -> r.volumeIds(volumeId)).volumes();
            if (!volumes.isEmpty() && volumes.get(0).state() == state) {
                return;
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
        throw new VolumeManagerServiceException("volume " + volumeId + " did not become " + state);
    }

    private static void report(ProgressListener pl, int progress) {
        if (pl != null) {
            pl.report(progress);
        }
    }

    private static String quote(String value) {
        return "'" + (value == null ? "" : value.replace("'", "'\\''")) + "'";
    }

    /**
     * Runs the command on the transporter as the deployment user, with its key.
     */
    private ExecuteResponse exec(String host, Integer port, String userName, String keyMaterial, String command) throws VolumeManagerServiceException {
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), alerter.getLogger());
            SshConnectionInfo connectionInfo = new SshConnectionInfo(host, port == null ? 22 : port, SshConnectionInfo.TARGET_OS.UBUNTU,
                    new LinuxPkiCredentials(keyMaterial, userName, null));
            connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
            ExecuteRequest executeRequest = new ExecuteRequest.Builder().setConnection(connection)
                    .setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                    .setMaxExecTimeout(SSH_TIMEOUT_SECONDS)
                    .build("bash -c " + quote(command));
            return ssh.execCmd(executeRequest);
        } catch (Exception e) {
            throw new VolumeManagerServiceException("command on " + host + " failed", e);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
