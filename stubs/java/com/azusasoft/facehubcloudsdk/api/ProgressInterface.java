/*
 * Stand-in for the facehub cloud SDK's ProgressInterface (com.azusasoft.facehubcloudsdk.api): the
 * progress of an SDK call.
 */
package com.azusasoft.facehubcloudsdk.api;

public interface ProgressInterface {

    void onProgress(double progress);
}
