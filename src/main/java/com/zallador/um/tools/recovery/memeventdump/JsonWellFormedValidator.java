/*
 * Checks that a JSON file is syntactically well formed by walking every token with a JsonReader,
 * without building any objects. validate(String) opens the file, keeps the reader in a static
 * field and closes it in a finally block. The private overload returns false on a malformed token
 * or an early end of input, while other I/O errors propagate to the caller.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class JsonWellFormedValidator {

    static JsonReader reader;

    static boolean validate(String inputFile) throws IOException {
        File file = new File(inputFile);

        FileReader fileReader = new FileReader(file);
        reader = new JsonReader(fileReader);

        try {
            return validate(reader);
        } finally {
            reader.close();
        }
    }

    private static boolean validate(JsonReader reader) throws IOException {
        boolean isValid = true;

        try {
            while (true) {
                JsonToken token = reader.peek();

                // END_DOCUMENT means the whole input was read without a syntax error.
                if (token == JsonToken.END_DOCUMENT || token == null) {
                    break;
                }

                // Each structural token is consumed with its matching call, so the reader itself
                // checks that brackets and braces nest correctly; names are read and scalar values
                // skipped.
                switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    break;
                case END_ARRAY:
                    reader.endArray();
                    break;
                case BEGIN_OBJECT:
                    reader.beginObject();
                    break;
                    
                case END_OBJECT:
                    reader.endObject();
                    break;
                    
                case NAME:
                    reader.nextName();
                    break;
                    
                case STRING:
                case NUMBER:
                case BOOLEAN:
                case NULL:
                    reader.skipValue();
                    break;
                    
                default:
                    throw new AssertionError(token);
                }
            }
        } catch (MalformedJsonException | EOFException e) {
            // A truncated file raises EOFException, e.g. an array missing its closing bracket, and
            // is reported as invalid like any malformed token.
            isValid = false;
        }

        return isValid;
    }
}
