package com.company.product.services.multitenancy.socket.receive.handler;

public interface ReceiveRequestFromRemoteTenantIntegration {
}
