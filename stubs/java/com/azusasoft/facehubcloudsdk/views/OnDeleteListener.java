/*
 * Stand-in for the facehub cloud SDK's OnDeleteListener (com.azusasoft.facehubcloudsdk.views): the
 * keyboard's delete key was pressed.
 */
package com.azusasoft.facehubcloudsdk.views;

public interface OnDeleteListener {

    void onDelete();
}
