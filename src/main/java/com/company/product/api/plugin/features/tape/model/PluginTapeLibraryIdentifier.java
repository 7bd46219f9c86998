package com.company.product.api.plugin.features.tape.model;

public class PluginTapeLibraryIdentifier {
}
