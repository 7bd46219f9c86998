package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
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
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Emulated file-level recovery session on a VM backup. It shows one disk with one partition and
 * fixed folders of files, whatever the backup holds; it lists, searches, downloads and exports
 * those files as the requests ask.
 */
public class FlrEmulatedSession implements FlrSession {

	/** The files of the partition that open() and the emulated virtual mount show, at its path in the session. */
	static final EmulatedPartitionFiles FILES = new EmulatedPartitionFiles("/emu-disk-0/emu-partition-0",
			"test folder 1/notes.txt", "Meeting notes", "test folder 1/report.txt", "Quarterly report",
			"test folder 2/data.csv", "id,name\n1,test\n");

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
		System.out.println("FLR emulator: got list request for " + request.getPath());
		FlrFile[] files = FILES.list(request.getPath());
		return new FlrListResult(files, files.length);
	}

	@Override
	public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
		System.out.println("FLR emulator: got search request for " + request.getPaths() + " in " + request.getPath());
		return new FlrSearchResult(false, FILES.search(request.getPath(), request.getPaths()));
	}

	@Override
	public void download(DownloadRequest request) throws GenericException {
		FileLevelDownloadRequest download = (FileLevelDownloadRequest) request;
		System.out.println("FLR emulator: got download request from "
				+ pms.getProductMetadata().getCreatedByName() + " v" + pms.getProductMetadata().getVersion() + ": " + Arrays.toString(download.getPaths()));
		download.getListener().downloadStarted();
		FILES.write(Arrays.asList(download.getPaths()), request.isRawMode(), download.getComment(), download.getStream(), request::isStop);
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
		Path share = shareFolder(request.getFolder().getPath());
		request.getListener().downloadStarted();
		try {
			Files.createDirectories(share);
			if (request.isRawMode()) {
				FILES.copy(request.getPaths(), share, request::isStop);
			} else {
				FILES.write(request.getPaths(), false, null, Files.newOutputStream(share.resolve(request.getResultingFilename() + ".zip")), request::isStop);
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	/**
	 * The folder of this machine that stands for the share at the path: under the temporary folder,
	 * named after the path with ':', '/' and '\' replaced by '_' ("//server/share" gives
	 * "emulated-shares/__server_share").
	 */
	public static Path shareFolder(String path) {
		return Paths.get(System.getProperty("java.io.tmpdir"), "emulated-shares", path.replaceAll("[:/\\\\]", "_"));
	}

	private static FlrFile[] folders() {
		return FILES.list("/emu-disk-0/emu-partition-0");
	}
}
