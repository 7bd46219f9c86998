package com.company.product.api.plugin.features.indexing.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingProgressListener {
	private Object value;

	public FileIndexingProgressListener() {
	}

	public FileIndexingProgressListener(Object value) {
		this.value = value;
	}
}
