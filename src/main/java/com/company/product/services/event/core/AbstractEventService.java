package com.company.product.services.event.core;

public abstract class AbstractEventService {
}
