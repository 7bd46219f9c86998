package com.company.product.api.plugin.features.filelevel.call;

import java.io.OutputStream;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileLevelDownloadRequest {
	private Object paths;
	private OutputStream stream;
	private Object listener;
	private String comment;
	private boolean stop;
}
