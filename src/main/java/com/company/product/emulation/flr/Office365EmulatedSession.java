package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItemInfo;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Emulated object-level session: it shows two fixed items under the root it was opened on, and
 * finds those whose names hold a term searched for; a download writes each item asked for.
 */
public class Office365EmulatedSession implements OlrSession {

	protected final String root;

	public Office365EmulatedSession(String root) {
		this.root = root;
	}

	@Override
	public OlrOpenResult open(OlrOpenRequest request) throws GenericException {
		System.out.println("OLR emulator: opened session on '" + root + "'");
		return new OlrOpenResult().setItems(items());
	}

	@Override
	public OlrListResult list(ListRequest request) throws GenericException {
		System.out.println("OLR emulator: got list request");
		// The items hold nothing: only the root has children.
		boolean atRoot = request.getPath() == null || request.getPath().replaceAll("/+$", "").equals(root);
		return new OlrListResult().setItems(atRoot ? items() : new RestorableItem[0]);
	}

	@Override
	public OlrListResult search(ListRequest request) throws GenericException {
		System.out.println("OLR emulator: got search request");
		return new OlrListResult().setItems(Arrays.stream(items()).filter(item -> request.getPaths() != null && request.getPaths().stream()
				.anyMatch(term -> item.getName().toLowerCase(Locale.ROOT).contains(String.valueOf(term).toLowerCase(Locale.ROOT))))
				.toArray(RestorableItem[]::new));
	}

	@Override
	public void download(OlrDownloadRequest request) throws GenericException {
		// Each item asked for (by its path in the session, or below the root) is written as the body that
		// collectExtendedInfo gives it: a raw item as it is, else all of them in one ZIP, each under the
		// last part of its path; a stop ends the download. An item that the session does not hold fails it.
		String[] items = new String[request.getPaths().length];
		for (int i = 0; i < items.length; i++) {
			items[i] = held(request.getPaths()[i]);
		}
		request.getListener().downloadStarted();
		try (OutputStream out = request.isRawMode() ? request.getStream() : new ZipOutputStream(request.getStream())) {
			for (String path : items) {
				if (request.isStop()) {
					throw new GenericException(new StoppedActionException());
				}
				if (out instanceof ZipOutputStream zip) {
					zip.putNextEntry(new ZipEntry(path.substring(path.lastIndexOf('/') + 1)));
				}
				out.write(body(path));
			}
			if (out instanceof ZipOutputStream zip) {
				zip.setComment(request.getComment());
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
		System.out.println("OLR emulator: sent download response");
	}

	@Override
	public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
		System.out.println("OLR emulator: got extended info request for '" + request.getPath() + "'");
		return new OlrCollectExtendedInfoResult().setInfo(new DefaultItemInfo().setType(DefaultItemInfo.TYPE.PLAIN)
				.setBody(body(held(request.getPath()))));
	}

	/**
	 * The path in the session of the item at the path (in the session, or below the root); an item
	 * that the session does not hold fails.
	 */
	private String held(String path) throws GenericException {
		String item = path.startsWith(root + "/") ? path : root + path;
		if (Arrays.stream(items()).map(this::identifier).noneMatch(item::equals)) {
			throw new GenericException("No such item: " + path);
		}
		return item;
	}

	private static byte[] body(String path) {
		return ("Emulated item " + path).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	protected NamedRestorableItem[] items() {
		return new NamedRestorableItem[] {
				new BaseItem().setType(BaseItem.TYPE.FOLDER).setFlags(0L).setIdentifier(root + "/emu-item-1").setName("test item 1"),
				new BaseItem().setType(BaseItem.TYPE.FILE).setFlags(0L).setIdentifier(root + "/emu-item-2").setName("test item 2")
		};
	}

	/**
	 * The path in the session of one of the items.
	 */
	protected String identifier(NamedRestorableItem item) {
		return ((BaseItem) item).getIdentifier();
	}
}
