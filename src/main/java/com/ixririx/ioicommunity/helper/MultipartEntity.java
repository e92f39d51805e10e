package com.ixririx.ioicommunity.helper;

import org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;

/**
 * The multipart form body of a photo upload to /upload_file.php: each file part is named after
 * the folder the server keeps it in and carries the file name it is stored under.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    /** The stream is read when the request is sent, so it must stay open until then. */
    public void addPart(String name, String fileName, InputStream in) {
        addPart(name, new InputStreamBody(in, fileName));
    }
}
