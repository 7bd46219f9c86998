package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

public interface TapeService {
	TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest getTapeLibraryServiceRequest);

}
