package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import java.io.OutputStream;
import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrOpenRequest extends Request {
	private Collection<?> paths;
	private OutputStream stream;
	private ItemProgressListener listener;
	private String comment;
	private String path;
	private boolean rawMode;
	/** Whether the backup is scanned for the databases of the application type. */
	private Boolean considerAppScan;
	private FlrConstants.APP_TYPE applicationType;
}
