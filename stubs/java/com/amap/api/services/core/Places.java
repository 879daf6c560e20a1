/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 * Places reads that table: a header line, then one place a line, tab-separated: name, address,
 * category, lat, lng, province, city, district.
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    private static String loadedFrom;
    private static List<PoiItem> places;

    private Places() {}

    public static synchronized List<PoiItem> all() throws AMapException {
        String file = System.getProperty("amap.places");
        String source = file != null ? file : "classpath:/amap/places.tsv";
        if (!source.equals(loadedFrom)) {
            try (InputStream in =
                    file != null ? new FileInputStream(file) : Places.class.getResourceAsStream("/amap/places.tsv")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<PoiItem> read = new ArrayList<>();
                reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.trim().isEmpty()) {
                        read.add(new PoiItem(line.split("\t")));
                    }
                }
                places = Collections.unmodifiableList(read);
                loadedFrom = source;
            } catch (Exception e) {
                throw new AMapException("place table " + source + " not readable: " + e);
            }
        }
        return places;
    }
}
