package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DetachLibraryRequest {
	private ProgressListener progressListener;
}
