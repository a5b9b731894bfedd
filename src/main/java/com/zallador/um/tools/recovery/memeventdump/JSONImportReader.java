/*
 * Reads an exported JSON file one top-level element at a time. Each readJsonEvent call steps into
 * the outer array if needed, parses the next object and classifies it. An object containing
 * searchField is returned as ExportDetails, any other as an EventJsonBean. Callers call it
 * repeatedly on the same reader, and once hasNext reports no further value the response is
 * returned without either setter called.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventJsonBean;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.JsonResponse;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class JSONImportReader {

    final Gson gson = new Gson();
    JsonReader reader;

    public JSONImportReader(String inputFile) throws IOException {
        File file = new File(inputFile);

        FileReader fileReader = new FileReader(file);
        reader = new JsonReader(fileReader);
    }

    public JsonReader getReader() {
        return reader;
    }

    /**
     * Returns after at most one object, so the reader's position carries state between calls; the
     * first call consumes the opening bracket and returns the first object, which in files from
     * dumpToJSON is the export details.
     */
    public JsonResponse readJsonEvent(String searchField) throws IOException {
        JsonResponse jsonResponse = new JsonResponse();

        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (JsonToken.BEGIN_ARRAY.equals(token)) {
                reader.beginArray();
            } else if (JsonToken.BEGIN_OBJECT.equals(token)) {
                // parseReader consumes the whole object, leaving the reader at the next element.
                JsonElement root = JsonParser.parseReader(reader);
                JsonObject rootObj = root.getAsJsonObject();
                JsonElement descriptor = rootObj.get(searchField);
                if (descriptor != null) {
                    jsonResponse.setExportDetails(gson.fromJson(root, ExportDetails.class));
                } else {
                    jsonResponse.setEventJsonBean(gson.fromJson(root, EventJsonBean.class));
                }
                return jsonResponse;
            } else if (JsonToken.END_OBJECT.equals(token)) {
                reader.endObject();
            } else if (JsonToken.END_ARRAY.equals(token)) {
                reader.endArray();
            }
        }
        return jsonResponse;
    }
}
