/*
 * Stand-in for the facehub cloud SDK's LocalEmoPackageParseException
 * (com.azusasoft.facehubcloudsdk.api): a local emoticon package could not be read.
 */
package com.azusasoft.facehubcloudsdk.api;

public class LocalEmoPackageParseException extends Exception {

    public LocalEmoPackageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
