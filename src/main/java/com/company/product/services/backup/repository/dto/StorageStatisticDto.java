package com.company.product.services.backup.repository.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The storage of all repositories summed up, in bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageStatisticDto {
    private BigInteger allocated = BigInteger.ZERO;
    private BigInteger consumed = BigInteger.ZERO;
    private BigInteger capacity = BigInteger.ZERO;
    private BigInteger freeSpace = BigInteger.ZERO;
}
