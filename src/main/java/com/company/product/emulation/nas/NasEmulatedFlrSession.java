package com.company.product.emulation.nas;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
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
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

/**
 * Emulated file-level session on a NAS share backup: the share shows as one disk holding fixed
 * folders.
 */
public class NasEmulatedFlrSession implements NasFlrSession {

	private ProductMetadataService pms;

	public NasEmulatedFlrSession(ProductMetadataService pms) {
		this.pms = pms;
	}

	@Override
	public FlrOpenResult open(FlrOpenRequest request) throws GenericException {
		FlrPartition share = new FlrPartition().setUuid("emu-share-0").setType("SMB").setSupported(true)
				.setSize(500000L + 100000L).setMountPath("/emu/share").setFiles(folders());
		FlrDisk disk = new FlrDisk().setUuid("emu-share-disk-0").setName("share").setSize(share.getSize())
				.setPartitions(new FlrPartition[] { share });
		return new FlrOpenResult().setDisks(new FlrDisk[] { disk });
	}

	@Override
	public FlrListResult list(ListRequest request) throws GenericException {
		System.out.println("NAS FLR emulator: got list request");
		return new FlrListResult(folders(), 2);
	}

	@Override
	public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
		System.out.println("NAS FLR emulator: got search request");
		return new FlrSearchResult(false, new FlrFsObject[] { folders()[0] });
	}

	@Override
	public void download(DownloadRequest request) throws GenericException {
		System.out.println("NAS FLR emulator: got download request from "
				+ pms.getProductMetadata().getCreatedByName() + " v" + pms.getProductMetadata().getVersion());
		for (int i = 0; i < 10; i++) {
			if (request.isStop()) {
				throw new GenericException(new StoppedActionException());
			}
			Utils.sleepPeacefully(300);
		}
		System.out.println("NAS FLR emulator: sent download response");
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	private static FlrFile[] folders() {
		return new FlrFile[] {
				new FlrFolder("share folder 1", 500000L, 1643897516, new FlrFile[0]),
				new FlrFolder("share folder 2", 100000L, 1643897516, new FlrFile[0])
		};
	}
}
