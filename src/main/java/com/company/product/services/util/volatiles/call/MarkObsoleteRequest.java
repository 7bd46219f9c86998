package com.company.product.services.util.volatiles.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The reported objects to mark obsolete (or unknown), named as they were reported.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MarkObsoleteRequest {

    private List<ReportObjectCreatedRequest> objects;
}
