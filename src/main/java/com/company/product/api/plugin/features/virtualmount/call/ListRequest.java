package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import java.io.OutputStream;
import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lists a folder of a mounted disk. Like the item recovery list request it can name several paths,
 * a stream to write the listing to, a progress listener and a comment; a plain listing gives only
 * the path.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListRequest extends Request {
	private String path;
	private Collection<String> paths;
	private OutputStream stream;
	private ItemProgressListener listener;
	private String comment;

	public ListRequest(String path, Collection<String> paths, OutputStream stream, ItemProgressListener listener, String comment) {
		this.path = path;
		this.paths = paths;
		this.stream = stream;
		this.listener = listener;
		this.comment = comment;
	}
}
