package com.company.product.api.services.ransomware.run.dto;

public class ShortBackupObjectDto {
}
