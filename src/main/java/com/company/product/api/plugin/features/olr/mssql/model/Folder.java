package com.company.product.api.plugin.features.olr.mssql.model;

public class Folder {
}
