/*
 * Holds one attachment for a request: raw bytes, a name, a file name, a content type and a File,
 * all set by the constructor.
 */
package it.ralsalor.cesenafc.api;

import java.io.File;

public class Attachment {
    byte[] attachment;
    private String name;
    private String fileName;
    private String contentType;
    private File file;

    /**
     * Stores each argument as given, with no checks, so a null argument stays null.
     */
    public Attachment(byte[] attachment, String name, String fileName, String contentType, File file) {
        this.attachment = attachment;
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }
}
