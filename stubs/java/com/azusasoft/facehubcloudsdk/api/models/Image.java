/*
 * Stand-in for the facehub cloud SDK's Image model (com.azusasoft.facehubcloudsdk.api.models): the
 * sizes an emoticon's picture comes in.
 */
package com.azusasoft.facehubcloudsdk.api.models;

public class Image {

    public enum Size {
        FULL
    }

    private Image() {
    }
}
