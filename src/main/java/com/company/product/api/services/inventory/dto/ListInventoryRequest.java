package com.company.product.api.services.inventory.dto;

public class ListInventoryRequest {
}
