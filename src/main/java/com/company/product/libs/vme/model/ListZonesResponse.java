package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@lombok.experimental.Accessors(chain = true)
public class ListZonesResponse {

    private List<ZoneDto> zones;
}
