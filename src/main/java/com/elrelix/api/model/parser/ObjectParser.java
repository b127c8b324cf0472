package com.elrelix.api.model.parser;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrelix.api.ws.APIException;
import com.elrelix.api.ws.ErrorCode;

import java.io.IOException;

public class ObjectParser {
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Create an object of class T by parsing a JSON string
     *
     * @param content String to parse
     * @param clazz   Class contained in the string
     * @return An object of type T or null if there was an I/O error
     * @throws APIException
     */
    public static <T> T GetObject(String content, Class<T> clazz) throws APIException {
        if (TextUtils.isEmpty(content)) {
            throw new APIException(ErrorCode.PARSING_ERROR, "content is null, can't parse to " + clazz);
        }
        try {
            return mapper.readValue(content, clazz);
        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
            Log.e("ObjectParser", "Content : " + content);
            throw new APIException(ErrorCode.PARSING_ERROR, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Create a JSON string from an object
     *
     * @param o data to put into JSON
     * @return A JSON string representing the data
     * @throws APIException
     */
    public static String GetObjectAsString(Object o) throws APIException {
        try {
            return mapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new APIException(ErrorCode.PARSING_ERROR, e.getMessage());
        }
    }

    /**
     * Create an object of class T by parsing a JSON string
     *
     * @param content String to parse
     * @param type    Type contained in the string
     * @return An object of type T or null if there was an I/O error
     * @throws APIException
     */
    public static <T> T GetObjectList(String content, TypeReference<T> type) throws APIException {
        if (TextUtils.isEmpty(content)) {
            throw new APIException(ErrorCode.PARSING_ERROR, "content is null, can't parse to " + type);
        }
        try {
            return mapper.readValue(content, type);
        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
            Log.e("ObjectParser", "Content : " + content);
            throw new APIException(ErrorCode.PARSING_ERROR, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
