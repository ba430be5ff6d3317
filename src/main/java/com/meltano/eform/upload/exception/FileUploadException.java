/*
 * Checked exception for upload failures, built from either a message or a wrapped exception.
 */
package com.meltano.eform.upload.exception;

public class FileUploadException extends Exception {

    /**  构造函数 */
    public FileUploadException(String message) {
        super(message);
    }
    
    /**  构造函数 */
    public FileUploadException(Exception e) {
        super(e);
    }
   
}
