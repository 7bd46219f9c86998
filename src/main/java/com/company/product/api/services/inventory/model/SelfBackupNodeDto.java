package com.company.product.api.services.inventory.model;

public class SelfBackupNodeDto {
}
