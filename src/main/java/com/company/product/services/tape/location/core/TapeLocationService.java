package com.company.product.services.tape.location.core;

import org.springframework.stereotype.Service;

/**
 * Service of the places where tape cartridges are kept. The tape operations hold it for the
 * location work they share.
 */
@Service
public class TapeLocationService {
}
