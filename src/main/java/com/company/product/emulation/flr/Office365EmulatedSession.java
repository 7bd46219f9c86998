package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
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

/**
 * Emulated object-level session: it shows two fixed items under the root it was opened on.
 */
public class Office365EmulatedSession implements OlrSession {

	private final String root;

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
		return new OlrListResult().setItems(items());
	}

	@Override
	public OlrListResult search(ListRequest request) throws GenericException {
		System.out.println("OLR emulator: got search request");
		return new OlrListResult().setItems(new RestorableItem[] { items()[0] });
	}

	@Override
	public void download(OlrDownloadRequest request) throws GenericException {
		// The emulated items take about three seconds to fetch; a stop ends the download early.
		for (int i = 0; i < 10; i++) {
			if (request.isStop()) {
				throw new GenericException(new StoppedActionException());
			}
			Utils.sleepPeacefully(300);
		}
		System.out.println("OLR emulator: sent download response");
	}

	@Override
	public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException {
		System.out.println("OLR emulator: got extended info request for '" + request.getPath() + "'");
		return new OlrCollectExtendedInfoResult().setInfo(new DefaultItemInfo().setBody(("Emulated item " + request.getPath()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	@Override
	public void close() {
		Utils.sleepPeacefully(1000);
	}

	private RestorableItem[] items() {
		return new RestorableItem[] {
				new BaseItem().setIdentifier(root + "/emu-item-1").setName("test item 1"),
				new BaseItem().setIdentifier(root + "/emu-item-2").setName("test item 2")
		};
	}
}
