package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.flr.FlrConstants.APP_TYPE;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.misc.GenericException;

import java.util.Map;

/**
 * Emulated object-level session on the database of an application (Exchange, Active Directory or
 * SQL Server) in a VM backup: it shows two items of the application's kinds under the database.
 * The emulated backup holds one database file of each application type, which a scan for the
 * application type asked offers.
 */
public class ApplicationEmulatedSession extends Office365EmulatedSession {

	private static final String DATABASE_FOLDER = "/emu-disk-0/emu-partition-0/databases/";
	private static final Map<APP_TYPE, String> DATABASE_FILES = Map.of(APP_TYPE.EXCHANGE, "Mailbox Database.edb",
			APP_TYPE.MS_AD, "ntds.dit", APP_TYPE.MS_SQL, "emu.mdf");

	private final APP_TYPE type;

	private ApplicationEmulatedSession(APP_TYPE type, String root) {
		super(root);
		this.type = type;
	}

	/**
	 * The database files that an open request scanning for an application type finds: the one of
	 * that type, or none.
	 */
	public static RestorableItem[] databases(FlrOpenRequest request) {
		String file = Boolean.TRUE.equals(request.getConsiderAppScan()) && request.getApplicationType() != null
				? DATABASE_FILES.get(request.getApplicationType()) : null;
		return file == null ? new RestorableItem[0]
				: new RestorableItem[] { new FlrFile().setName(file).setPath(DATABASE_FOLDER + file).setIdentifier(DATABASE_FOLDER + file).setSize(64L * 1024 * 1024) };
	}

	/**
	 * A session on the database file at the path, which must be one that the open request found.
	 */
	public static ApplicationEmulatedSession open(FlrOpenRequest opened, String path) throws GenericException {
		for (RestorableItem database : databases(opened)) {
			if (((FlrFile) database).getPath().equals(path)) {
				return new ApplicationEmulatedSession(opened.getApplicationType(), path);
			}
		}
		throw new GenericException("No application database is at " + path);
	}

	@Override
	protected NamedRestorableItem[] items() {
		switch (type) {
			case EXCHANGE:
				return new NamedRestorableItem[] {
						new Folder(root + "/emu-mailbox-1", "Administrator", Folder.TYPE.USER_MAILBOX),
						new Folder(root + "/emu-mailbox-2", "Shared mailbox", Folder.TYPE.OTHER_MAILBOX) };
			case MS_AD:
				return new NamedRestorableItem[] {
						new MsAdItem().setType(MsAdItem.TYPE.USER).setIdentifier(root + "/CN=Administrator").setName("Administrator"),
						new MsAdItem().setType(MsAdItem.TYPE.GROUP).setIdentifier(root + "/CN=Staff").setName("Staff") };
			default:
				return new NamedRestorableItem[] {
						new com.company.product.api.plugin.features.olr.mssql.model.Folder().setUuid(root + "/Tables").setName("Tables"),
						new Table(root + "/dbo.Orders", "dbo.Orders") };
		}
	}

	@Override
	protected String identifier(NamedRestorableItem item) {
		return switch (item) {
			case Folder mailbox -> mailbox.getIdentifier();
			case MsAdItem object -> object.getIdentifier();
			case Table table -> table.getUuid();
			default -> ((com.company.product.api.plugin.features.olr.mssql.model.Folder) item).getUuid();
		};
	}
}
