package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskFuture;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Action state of the file system indexing of one job object: the VM being indexed, how to reach
 * it, its volumes, the writer session and the task that collects the index, and how the indexing
 * ended. The start action registers it and the cleanup removes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingState {

    public enum STATE {
        RUNNING, SUCCESS, FAILED
    }

    /**
     * Identifies this indexing run; the temporary index files are named after it.
     */
    private final String uuid;

    private VirtualMachine sourceVm;

    /**
     * The VM agent installed in the source VM, or null when the VM is reached through scripts.
     */
    private TransporterHost transporterHost;

    private TransporterHostInfo transporterHostInfo;

    private Credential credential;

    private FileSystemIndexWriterSession session;

    /**
     * The queued indexing task, or null when none is queued.
     */
    private TaskFuture taskRunning;

    private final List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList = new ArrayList<>();

    @Setter(lombok.AccessLevel.NONE)
    private volatile STATE state = STATE.RUNNING;

    public FileIndexingState(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Adds one volume index per volume found in the VM, in the order given.
     */
    public FileIndexingState addDiskVolumeInfos(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfos) {
        if (diskVolumeInfos != null) {
            for (FileIndexingDiskVolumeInfoDto diskVolumeInfo : diskVolumeInfos) {
                fileIndexingVolumeIndexList.add(new FileIndexingVolumeIndex(diskVolumeInfo));
            }
        }
        return this;
    }

    public void setFailedState() {
        this.state = STATE.FAILED;
    }

    /**
     * A failed indexing stays failed.
     */
    public void setSuccessState() {
        if (this.state != STATE.FAILED) {
            this.state = STATE.SUCCESS;
        }
    }

    public boolean isFailed() {
        return state == STATE.FAILED;
    }

    public boolean isSuccess() {
        return state == STATE.SUCCESS;
    }
}
