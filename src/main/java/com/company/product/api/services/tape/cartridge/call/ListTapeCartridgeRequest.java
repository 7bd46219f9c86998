package com.company.product.api.services.tape.cartridge.call;

public class ListTapeCartridgeRequest {


}
