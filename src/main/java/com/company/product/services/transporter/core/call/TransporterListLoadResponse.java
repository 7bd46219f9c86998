package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The load of each transporter asked for, in the order asked.
 */
@Getter
@AllArgsConstructor
public class TransporterListLoadResponse {
    private final List<TransporterDetailedLoad> detailedLoad;
}
