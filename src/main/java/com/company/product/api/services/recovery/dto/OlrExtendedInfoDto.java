package com.company.product.api.services.recovery.dto;

/**
 * Details of one application object (mail, contact, directory object, database record, ...),
 * collected on request; each kind of object has its own subclass.
 */
public abstract class OlrExtendedInfoDto {
}
