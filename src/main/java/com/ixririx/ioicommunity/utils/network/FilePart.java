/*
 * Pairs a file with the name it is sent under when MultipartParams builds a form upload.
 */
package com.ixririx.ioicommunity.utils.network;

import java.io.File;

public class FilePart {
    private File file;
    private String fileName;

    public FilePart(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    public File getFile() {
        return this.file;
    }

    public String getFileName() {
        return this.fileName;
    }
}
