package com.company.product.services.hypervisor.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ListTransporterHostResponse {
    private final List<TransporterHost> transporterHosts;
}
