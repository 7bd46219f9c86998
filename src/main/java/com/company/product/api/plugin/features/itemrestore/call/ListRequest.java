package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import java.io.OutputStream;
import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListRequest extends Request {
	private Collection<?> paths;
	private OutputStream stream;
	private ItemProgressListener listener;
	private String comment;
	private String path;
	private boolean rawMode;
}
