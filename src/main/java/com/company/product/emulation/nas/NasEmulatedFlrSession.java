package com.company.product.emulation.nas;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.emulation.flr.EmulatedPartitionFiles;
import com.company.product.utils.Utils;

import java.util.Arrays;

/**
 * Emulated file-level session on a NAS share backup: the share shows as one disk holding fixed
 * folders of files, which it lists, searches and downloads as the requests ask.
 */
public class NasEmulatedFlrSession implements NasFlrSession {

	/** The files of the share that open() shows, at its path in the session. */
	private static final EmulatedPartitionFiles FILES = new EmulatedPartitionFiles("/emu-share-disk-0/emu-share-0",
			"share folder 1/budget.txt", "Budget", "share folder 2/plan.txt", "Project plan");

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
		System.out.println("NAS FLR emulator: got list request for " + request.getPath());
		FlrFile[] files = FILES.list(request.getPath());
		return new FlrListResult(files, files.length);
	}

	@Override
	public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
		System.out.println("NAS FLR emulator: got search request for " + request.getPaths() + " in " + request.getPath());
		return new FlrSearchResult(false, FILES.search(request.getPath(), request.getPaths()));
	}

	@Override
	public void download(DownloadRequest request) throws GenericException {
		FileLevelDownloadRequest download = (FileLevelDownloadRequest) request;
		System.out.println("NAS FLR emulator: got download request from "
				+ pms.getProductMetadata().getCreatedByName() + " v" + pms.getProductMetadata().getVersion() + ": " + Arrays.toString(download.getPaths()));
		download.getListener().downloadStarted();
		FILES.write(Arrays.asList(download.getPaths()), request.isRawMode(), download.getComment(), download.getStream(), request::isStop);
		System.out.println("NAS FLR emulator: sent download response");
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	private static FlrFile[] folders() {
		return FILES.list("/emu-share-disk-0/emu-share-0");
	}
}
