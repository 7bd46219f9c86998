package com.company.product.services.location.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * The labels of the map features (such as a data centre's name) that are registered at given
 * coordinates. They are read once from the classpath resource {@link #RESOURCE}, whose lines map
 * "latitude,longitude" (6 decimals) to a label; without the resource no label is registered.
 */
public final class MapFeatureLabelRegistry {

    static final String RESOURCE = "location/map-feature-labels.properties";

    private static final Map<String, String> LABELS = load();

    private MapFeatureLabelRegistry() {
    }

    private static Map<String, String> load() {
        Map<String, String> labels = new HashMap<>();
        try (InputStream is = MapFeatureLabelRegistry.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (is != null) {
                Properties properties = new Properties();
                properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                for (String key : properties.stringPropertyNames()) {
                    String[] coordinates = key.split(",");
                    labels.put(key(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim())),
                            properties.getProperty(key).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return labels;
    }

    private static String key(double latitude, double longitude) {
        return BigDecimal.valueOf(latitude).setScale(6, RoundingMode.HALF_UP).toPlainString() + ","
                + BigDecimal.valueOf(longitude).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The label registered at the coordinates, or null.
     */
    public static String featureLabelAt(Double latitude, Double longitude) {
        return latitude == null || longitude == null ? null : LABELS.get(key(latitude, longitude));
    }

    /**
     * The address with the feature label added; either one alone when the other is empty.
     */
    public static String toRegisteredAddress(String address, String featureLabel) {
        if (StringUtils.isBlank(featureLabel)) {
            return address;
        }
        if (StringUtils.isBlank(address)) {
            return featureLabel;
        }
        return address + " (" + featureLabel + ")";
    }
}
