package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover (server-side site recovery): create the protective snapshot of the recovered replica VM.
 * <p>
 * The snapshot is skipped when a disk of the replica lives on a storage of type {@code zfspool} or {@code zfs}
 * (ZFS over iSCSI), or on a storage with {@code snapshot-as-volume-chain} enabled: these allow a rollback to the
 * most recent snapshot only. If the storage check fails, the snapshot is taken.
 */
@Component ( "SiteRecoveryProxmoxFailoverCreateSnapshotFromReplica" )
@Scope ( "prototype" )
public class SiteRecoveryFailoverCreateSnapshotFromReplica extends com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.SiteRecoveryFailoverCreateSnapshotFromReplica {
  private static final String TYPE_ZFS_POOL = "zfspool";
  private static final String TYPE_ZFS_OVER_ISCSI = "zfs";

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      VirtualMachine vm = getReplica(request);
      // A missing replica or a false storage check falls through to super.run, so the protective
      // snapshot is taken by default.
      if ((vm != null) && isOnChainStorage(vm)) {
        // replica on snapshot-chain storage: no protective snapshot, reported as info and skipped
        alerter.info("No protective snapshot of replica \"" + vm.getName() + "\": its storage allows a rollback to the most recent snapshot only.");
        return (RunSiteRecoveryActionItemResponse.skipped());
      }
    } catch (Exception e) {
      // fallback: take the snapshot anyway
      alerter.error(e);
    }
    // Reached when the replica is missing, when no disk is on snapshot-chain storage, or when the
    // check threw.
    return (super.run(request));
  }

  private VirtualMachine getReplica(RunSiteRecoveryActionItemRequest request) throws Exception {
    return ((VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T>T execute() throws Exception {
        VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, request.getSiteRecoveryObject().getSourceVid());
        if (vm != null)
          vm.getHost().getApiHostId(); // preloading
        return ((T) vm);
      }
    }));
  }

  private boolean isOnChainStorage(VirtualMachine vm) throws Exception {
    // Try-with-resources closes the service on every path, including the early return from inside
    // the loop.
    try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
      GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(
          new GetVirtualMachineConfigRequest(vm.getHost().getApiHostId(), vm.getVmId())
      );
      // Without a config or disk list the storage cannot be judged, so the result is false and the
      // snapshot is taken.
      if ((getVirtualMachineConfigResponse == null) || (getVirtualMachineConfigResponse.getVmConfig() == null) || (getVirtualMachineConfigResponse.getVmConfig().getDisks() == null))
        return (false);
      for (VirtualDisk disk : getVirtualMachineConfigResponse.getVmConfig().getDisks()) {
        // Null disks and cdrom media are ignored. The storage id is the part of the volume id
        // before the first colon, e.g. "tank:vm-101-disk-0" gives "tank".
        String volumeId = ((disk == null) || "cdrom".equals(disk.getMedia())) ? null : disk.getUuid();
        int i = (volumeId != null) ? volumeId.indexOf(':') : -1;
        // A volume id with no colon, or one starting with a colon, gets no storage lookup and
        // cannot make the result true.
        Storage storage = (i > 0) ? service.getStorageConfig(volumeId.substring(0, i)) : null;
        // One matching disk is enough to skip the snapshot; the type names are compared
        // case-insensitively.
        if ((storage != null)
            && (TYPE_ZFS_POOL.equalsIgnoreCase(storage.getType())
                || TYPE_ZFS_OVER_ISCSI.equalsIgnoreCase(storage.getType())
                || storage.isSnapshotAsVolumeChain()))
          return (true);
      }
      return (false);
    }
  }
}
