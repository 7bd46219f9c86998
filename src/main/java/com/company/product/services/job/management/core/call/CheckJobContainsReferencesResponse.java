package com.company.product.services.job.management.core.call;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckJobContainsReferencesResponse {

    private boolean containsReferences;

    private List<String> locations;
}
