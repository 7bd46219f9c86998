package com.company.product.services.home.pql.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductQualifiedLeadConfigResponse {
    private List<ProductQualifiedLeadHeaderResponse> headers = new ArrayList<>();
    private List<ProductQualifiedLeadButtonResponse> buttons = new ArrayList<>();
}
