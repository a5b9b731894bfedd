/*
 * Streams export output as JSON to a file. The constructor opens the file, and the caller uses
 * getWriter to open and later close the surrounding array. In between, writeExportDetails writes
 * one object per call and writeEventArray writes one object per bean, all as elements of that
 * array.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.zallador.um.tools.recovery.memeventdump.jsonbeans.EventJsonBean;
import com.zallador.um.tools.recovery.memeventdump.xmlbeans.ExportDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

public class JSONExportWriter {

    JsonWriter writer;
    final Gson gson = new Gson();

    public JSONExportWriter(String filePath) throws FileNotFoundException {
        File outputFile = new File(filePath);
        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        // Opening the stream creates or truncates the file, and text is encoded with the platform
        // default charset.
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
        writer = new JsonWriter(bufferedWriter);
    }

    public JsonWriter getWriter() {
        return writer;
    }

    public void writeEventArray(List<EventJsonBean> events) {
        for (Iterator<EventJsonBean> i = events.iterator(); i.hasNext();) {
            EventJsonBean eventJsonBean = i.next();
            // Gson maps the bean's fields into a tree, which is then written to the shared writer
            // as one array element, keeping the list's order.
            JsonElement jsonElement = gson.toJsonTree(eventJsonBean);
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            writeEvent(jsonObject);
        }
    }

    private void writeEvent(JsonObject jsonObject) {
        gson.toJson(jsonObject, writer);
    }

    public void writeExportDetails(ExportDetails exportDetails) {
        JsonElement jsonElement = gson.toJsonTree(exportDetails);
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        gson.toJson(jsonObject, writer);
    }
}
