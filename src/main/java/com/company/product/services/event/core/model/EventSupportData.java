package com.company.product.services.event.core.model;

public class EventSupportData {
}
