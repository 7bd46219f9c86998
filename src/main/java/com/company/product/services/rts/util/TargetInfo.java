package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The machine a recovery session works on: its vid, name and address.
 */
@Getter
@AllArgsConstructor
public class TargetInfo {

    private final String vid;
    private final String name;
    private final String address;
}
