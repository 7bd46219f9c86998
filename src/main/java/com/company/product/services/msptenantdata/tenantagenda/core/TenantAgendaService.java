package com.company.product.services.msptenantdata.tenantagenda.core;

import org.springframework.stereotype.Service;

@Service
public class TenantAgendaService {
}
