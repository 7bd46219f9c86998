package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

/**
 * Emulated file-level recovery session on a VM backup. It shows one disk with one partition and
 * fixed folders, whatever the backup holds.
 */
public class FlrEmulatedSession implements FlrSession {

	private ProductMetadataService pms;
	private FlrOpenRequest opened;

	public FlrEmulatedSession(ProductMetadataService pms) {
		this.pms = pms;
	}

	@Override
	public FlrOpenResult open(FlrOpenRequest request) throws GenericException {
		FlrPartition partition = new FlrPartition().setUuid("emu-partition-0").setDriveLetter("C").setType("NTFS")
				.setSize(80L * 1024 * 1024 * 1024).setSupported(true).setMountPath("/emu/C").setFiles(folders());
		FlrDisk disk = new FlrDisk().setUuid("emu-disk-0").setName("Hard disk 1").setSize(partition.getSize())
				.setPartitions(new FlrPartition[] { partition });
		opened = request;
		return new FlrOpenResult().setDisks(new FlrDisk[] { disk }).setDatabases(ApplicationEmulatedSession.databases(request));
	}

	@Override
	public FlrListResult list(ListRequest request) throws GenericException {
		System.out.println("FLR emulator: got list request");
		return new FlrListResult(folders(), 2);
	}

	@Override
	public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
		System.out.println("FLR emulator: got search request");
		return new FlrSearchResult(false, new FlrFsObject[] { folders()[0] });
	}

	@Override
	public void download(DownloadRequest request) throws GenericException {
		System.out.println("FLR emulator: got download request from "
				+ pms.getProductMetadata().getCreatedByName() + " v" + pms.getProductMetadata().getVersion());
		// The emulated files take about three seconds to fetch; a stop ends the download early.
		for (int i = 0; i < 10; i++) {
			if (request.isStop()) {
				throw new GenericException(new StoppedActionException());
			}
			Utils.sleepPeacefully(300);
		}
		System.out.println("FLR emulator: sent download response");
	}

	@Override
	public OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException {
		// The application database at the path, one that the open found, is opened as an emulated object-level session.
		return ApplicationEmulatedSession.open(opened, request.getPath());
	}

	@Override
	public void exportToShare(FlrExportRequest request) throws GenericException {
		System.out.println("FLR emulator: exporting to share, raw mode " + request.isRawMode());
		download(request);
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	private static FlrFile[] folders() {
		return new FlrFile[] {
				new FlrFolder("test folder 1", 500000L, 1643897516, new FlrFile[0]),
				new FlrFolder("test folder 2", 100000L, 1643897516, new FlrFile[0])
		};
	}
}
