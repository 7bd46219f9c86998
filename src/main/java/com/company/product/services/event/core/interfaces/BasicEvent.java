package com.company.product.services.event.core.interfaces;

public interface BasicEvent {
}
