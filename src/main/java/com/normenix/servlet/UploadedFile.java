package com.normenix.servlet;

/**
Holds information of an uploaded file in memory.
@see MultipartRequest
*/
class UploadedFile {
    byte[] content;
    String fieldName;
    String fileName;

    /** Constructs the uploaded file object. */
    UploadedFile(MultipartRequest request, String fileName, String fieldName,
        byte[] content) {
        this.request = request;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.content = content;
    }

    private final MultipartRequest request;
}
