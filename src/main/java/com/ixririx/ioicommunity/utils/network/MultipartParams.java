/*
 * Collects request parameters as strings or FileParts and turns them into an OkHttp multipart form
 * body or into a URL that carries them as query parameters. The put and add methods all store into
 * one map, so a repeated key replaces the earlier value. Both builders only read that map, so they
 * can be called in any order and as often as needed. sAction and sRequestType are read back with
 * defaults of an empty string and GET.
 */
package com.ixririx.ioicommunity.utils.network;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.HttpUrl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MultipartParams {
    private static final String TAG = "b";

    /**
     * Values are String or FilePart. HashMap iteration order is unspecified, so form parts and
     * query parameters do not follow insertion order.
     */
    private HashMap<String, Object> params = new HashMap<>();

    public void putString(String key, String value) {
        // A null value is stored as an empty string, so both builders still emit the key.
        if (value == null) {
            params.put(key, "");
        }else{
            params.put(key, value);
        }
    }
    public String getAction(){
        if(params.containsKey("sAction")){
           // The cast expects sAction to have been stored as a string; a FilePart under that key
           // would throw ClassCastException.
           return (String) params.get("sAction");
        }
        else{
           return "";
        }
    }
    public String getRequestType(){
        if(params.containsKey("sRequestType")){
            return (String) params.get("sRequestType");
        }
        else{
            return "GET";
        }
    }
    public void putInt(String key, int value) {
        try {
            params.put(key, String.valueOf(value));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            params.put(key, "");
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            params.put(key, String.valueOf(value));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            params.put(key, "");
        }
    }

    public void putFile(String key, File value) throws FileNotFoundException {
        putFile(key, value, value.getName());
    }

    /**
     * The file is not checked here; toRequestBody checks whether it exists when the body is built.
     */
    public void putFile(String key, File file, String fileName) throws FileNotFoundException {
        params.put(key, new FilePart(file, fileName));
    }

    public RequestBody toRequestBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder();

        builder.setType(MultipartBody.FORM);

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof FilePart) {
                // A missing file is logged and left out of the body, and the other parts are still
                // added.
                if (((FilePart) entry.getValue()).getFile().exists()) {
                    builder.addFormDataPart(entry.getKey(), ((FilePart) entry.getValue()).getFileName(), RequestBody.create(MediaType.parse("multipart/form-data"), ((FilePart) entry.getValue()).getFile()));
                }else{
                    Log.e(TAG, "file: " + ((FilePart) entry.getValue()).getFileName() + " not exist");
                }
            } else {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        return builder.build();
    }

    /**
     * Sends nothing. It returns the URL with every parameter added as an encoded query parameter,
     * with FilePart values written in their default object string form. It returns an empty string
     * if the URL cannot be parsed, because HttpUrl.parse then yields null and the exception is
     * caught.
     */
    public String post(String url) {
        try {
            HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
                for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                    httpBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            HttpUrl s = httpBuilder.build();
            return s.toString();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
        return "";
    }

    // Other names the screens call these by.

    public void put(String key, String value) { putString(key, value); }
    public void add(String key, String value) { putString(key, value); }
    public void addParam(String key, String value) { putString(key, value); }
    public void put(String key, int value) { putInt(key, value); }
    public void addInt(String key, int value) { putInt(key, value); }
    public void put(String key, File value) throws FileNotFoundException { putFile(key, value); }

}
