/*
 * Maps entity classes to and from JSON with a plain Jackson ObjectMapper, without Android. The
 * tests check which properties each class reads and which it writes. They cover a device
 * registration, a nursery updated in place, and a server measurement with vector values and
 * photos. Two further checks cover state rules: new municipalities replace the synchronized names,
 * and the FieldType constant order is pinned.
 */
package com.sylerio.plaguemanagement.model.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class EntitiesJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void deviceReadsRolesAndWritesOnlyItsRegistration() throws Exception {
        Device d = mapper.readValue("{\"name\":\"tab\",\"result\":1,\"postcontrolAuditor\":true,\"seedsAuditor\":true,"
                + "\"municipalityCodes\":[\"01\"],\"entities\":{\"42\":\"Coop\"},\"status\":3,\"ID\":9}", Device.class);
        assertTrue(d.getPostcontrolPlotAuditor() && d.getSeedsAuditor() && !d.getNurseryAuditor());
        assertEquals(Arrays.asList("01"), d.getMunicipalityCodes());
        assertNull(d.getMunicipalityNames());
        assertEquals("Coop", d.getEntities().get("42"));
        assertEquals(1, d.getStatus());

        // Serializing writes only these four keys; the role flags, municipality codes and entities
        // that were read are left out.
        JsonNode json = mapper.valueToTree(d);
        HashSet<String> keys = new HashSet<>();
        json.fieldNames().forEachRemaining(keys::add);
        assertEquals(new HashSet<>(Arrays.asList("name", "result", "deviceId", "appVersion")), keys);
    }

    @Test
    public void nurseryReadsItsFieldsWithoutWritingThemAndNullKeepsValues() throws Exception {
        Nursery n = mapper.readValue("{\"id\":5,\"name\":\"N\",\"nurseryName\":\"Green\",\"phytoPassport\":true}", Nursery.class);
        // readerForUpdating applies the second document to the same object. The null nurseryName
        // leaves "Green" in place, while cif is set.
        mapper.readerForUpdating(n).readValue("{\"nurseryName\":null,\"cif\":\"B1\"}");
        assertEquals("Green", n.getNurseryName());
        assertEquals("B1", n.getCif());
        assertTrue(n.getPhytoPassport());

        JsonNode json = mapper.valueToTree(n);
        assertEquals(5, json.get("id").asInt());
        // id is written, but nurseryName, cif and status are read-only in JSON.
        assertFalse(json.has("nurseryName") || json.has("cif") || json.has("status"));
    }

    @Test
    public void serverMeasurementKeepsItsIdValuesAndVectors() throws Exception {
        Measurement m = mapper.readValue("{\"id\":1001,\"plot\":12,\"hasPhotos\":true,\"measures\":[{\"fieldId\":55,\"value\":3.5},"
                + "{\"fieldId\":59,\"longVector\":[1,2,3]}],\"photos\":[{\"id\":501,\"url\":\"u\",\"name\":\"a.jpg\"}]}", Measurement.class);
        assertEquals(1001L, (long) m.id);
        assertEquals(12L, (long) m.getPlot());
        assertTrue(m.hasPhotos);
        assertEquals(3.5, m.getMeasures().get(0).getValue());
        assertEquals("[1, 2, 3]", m.getMeasures().get(1).getLongVector().toString());
        assertEquals("a.jpg", m.getPhotos().get(0).name);
        // The JSON "id" fills the id field, while getID stays null.
        assertNull(m.getID());
    }

    @Test
    public void newMunicipalitiesReplaceTheSynchronizedNames() {
        SynchronizationData data = new SynchronizationData();
        MunicipalityData zuera = new MunicipalityData("ana", "Zuera", "50297");
        zuera.municipalitySynchronized = true;
        data.setMunicipalities(Arrays.asList(zuera));
        assertEquals(Arrays.asList("Zuera"), data.getSynchronizedMunicipalityNames());

        MunicipalityData villanueva = new MunicipalityData("ana", "Villanueva", "50289");
        villanueva.municipalitySynchronized = true;
        // Setting a new list replaces the old one, so Zuera no longer counts as synchronized.
        data.setMunicipalities(Arrays.asList(villanueva));
        assertEquals(Arrays.asList("Villanueva"), data.getSynchronizedMunicipalityNames());
    }

    @Test
    public void fieldTypesKeepTheOrderTheCodeSwitchesOn() {
        // Pins the FieldType constant order, so reordering the enum fails this test.
        assertEquals(Arrays.asList("Double", "Long", "String", "Boolean", "DoubleVector", "LongVector",
                "BooleanVector", "StringVector"), Arrays.stream(Field.FieldType.values()).map(Enum::name)
                .collect(java.util.stream.Collectors.toList()));
    }
}
