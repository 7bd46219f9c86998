package com.company.product.services.transporter.facade;

public class TransporterDtoHelperService {
}
