package com.company.product.services.multitenancy.socket.receive.dto;

/**
 * The parameter of a PING request, which keeps the connection of a remote tenant alive; it
 * carries no data.
 */
public class PingRequest {
}
