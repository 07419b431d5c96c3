/*
 * Stand-in for the facehub cloud SDK's ResultHandlerInterface (com.azusasoft.facehubcloudsdk.api):
 * the outcome of an SDK call.
 */
package com.azusasoft.facehubcloudsdk.api;

public interface ResultHandlerInterface {

    void onResponse(Object response);

    void onError(Exception e);
}
