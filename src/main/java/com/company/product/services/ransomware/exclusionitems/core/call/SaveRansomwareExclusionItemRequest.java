/*
 * Request for saving the exclusion list. It holds the same container, object and excluded-VID
 * arrays as the read response but no policy rule group, and it extends AsyncSupportedRequest so
 * the save can be handled as an async-capable request.
 */
package com.company.product.services.ransomware.exclusionitems.core.call;

import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionContainerDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionObjectDto;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SaveRansomwareExclusionItemRequest extends AsyncSupportedRequest {
    private RansomwareExclusionContainerDto[] containers;
    private RansomwareExclusionObjectDto[] objects;
    private String[] excludedVid;
}
