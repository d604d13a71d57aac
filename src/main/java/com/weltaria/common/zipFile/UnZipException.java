/*
 * Checked exception for unzip failures that carries only a message.
 */
package com.weltaria.common.zipFile;

public class UnZipException extends Exception{

    private static final long serialVersionUID = 1L;

    public UnZipException(String info) {
        super(info);
    }
}
