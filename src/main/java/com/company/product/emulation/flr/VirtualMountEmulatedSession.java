package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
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
 * Emulated virtual mount: one disk with one partition holding the files of the file-level session's
 * partition (EmulatedPartitionFiles). Mounting needs a destination to be set first; a mount that
 * scans for an application type finds its database file.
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
		return new VirtualMountListResult().setFiles(files(listRequest.getPath()));
	}

	/**
	 * The files and folders directly in the folder at the path, those that the file-level session
	 * shows there; none for a path that the emulated partition does not hold.
	 */
	private static VirtualMountFile[] files(String path) {
		return Arrays.stream(FlrEmulatedSession.FILES.list(path)).map(file -> file instanceof FlrFolder
				? new VirtualMountFolder(file.getName(), file.getSize(), file.getModified().getMillis() / 1000, files(path + "/" + file.getName()))
				: new VirtualMountFile().setName(file.getName()).setPath(file.getPath()).setIdentifier(file.getIdentifier())
						.setSize(file.getSize()).setModified(file.getModified())).toArray(VirtualMountFile[]::new);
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
				.setFiles(files("/emu-disk-0/emu-partition-0"));
		return new VirtualMountDisk().setUuid("emu-disk-0").setName("Hard disk 1").setDiskId("emu-disk-0")
				.setMountedDiskId(mountedDiskId).setSize(partition.getSize())
				.setPartitions(new VirtualMountPartition[] { partition });
	}
}
