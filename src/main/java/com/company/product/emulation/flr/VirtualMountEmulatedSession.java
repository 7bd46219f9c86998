package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.utils.Utils;

import java.util.Arrays;

/**
 * Emulated virtual mount: one disk with one partition holding fixed folders. Mounting needs a
 * destination to be set first; a mount that scans for an application type finds its database file.
 */
public class VirtualMountEmulatedSession implements VirtualMountSession {

	private ProductMetadataService pms;
	private TransporterHostInfo destination;

	public VirtualMountEmulatedSession(ProductMetadataService pms) {
		this.pms = pms;
	}

	@Override
	public VirtualMountOpenResult prepare(VirtualMountOpenRequest virtualMountOpenRequest) {
		return new VirtualMountOpenResult().setDisks(new VirtualMountDisk[] { disk(null) });
	}

	@Override
	public void setDestination(TransporterHostInfo transporterHostInfo) {
		this.destination = transporterHostInfo;
	}

	@Override
	public VirtualMountOpenResult mount(VirtualMountOpenRequest virtualMountOpenRequest) {
		Utils.sleepPeacefully(1000);
		return new VirtualMountOpenResult().setDisks(new VirtualMountDisk[] { disk("emu-mounted-disk-0") })
				.setDatabases(databases(virtualMountOpenRequest));
	}

	/**
	 * The database files that a mount scanning for an application type finds, those that the
	 * file-level session's open finds, each with the path of its folder.
	 */
	private static VirtualMountFile[] databases(VirtualMountOpenRequest request) {
		return Arrays.stream(ApplicationEmulatedSession.databases(new FlrOpenRequest().setConsiderAppScan(request.getConsiderAppScan())
				.setApplicationType(request.getApplicationType()))).map(FlrFile.class::cast)
				.map(file -> (VirtualMountFile) new VirtualMountFile().setName(file.getName()).setIdentifier(file.getIdentifier())
						.setPath(file.getPath().substring(0, file.getPath().lastIndexOf('/'))).setSize(file.getSize()))
				.toArray(VirtualMountFile[]::new);
	}

	@Override
	public VirtualMountListResult list(ListRequest listRequest) {
		// every folder of the emulated disk holds the same two folders
		return new VirtualMountListResult().setFiles(new VirtualMountFile[] {
				new VirtualMountFolder("test folder 1", 500000L, 1643897516, new VirtualMountFile[0]),
				new VirtualMountFolder("test folder 2", 100000L, 1643897516, new VirtualMountFile[0]) });
	}

	@Override
	public void close() {
		destination = null;
		Utils.sleepPeacefully(1000);
	}

	private VirtualMountDisk disk(String mountedDiskId) {
		VirtualMountPartition partition = new VirtualMountPartition().setUuid("emu-partition-0").setName("Partition 1")
				.setDriveLetter("E").setType("NTFS").setSize(80L * 1024 * 1024 * 1024).setSupported(true)
				.setLabel(pms.getProductMetadata().getCreatedByName())
				.setMountPath(destination == null || mountedDiskId == null ? null : "/emu/mnt/E")
				.setFiles(new VirtualMountFile[] {
						new VirtualMountFolder("test folder 1", 500000L, 1643897516, new VirtualMountFile[0]),
						new VirtualMountFolder("test folder 2", 100000L, 1643897516, new VirtualMountFile[0]) });
		return new VirtualMountDisk().setUuid("emu-disk-0").setName("Hard disk 1").setDiskId("emu-disk-0")
				.setMountedDiskId(mountedDiskId).setSize(partition.getSize())
				.setPartitions(new VirtualMountPartition[] { partition });
	}
}
