/*
 * Stand-in for the facehub cloud SDK's EmoticonSendListener (com.azusasoft.facehubcloudsdk.views):
 * an emoticon was picked on the keyboard.
 */
package com.azusasoft.facehubcloudsdk.views;

import com.azusasoft.facehubcloudsdk.api.models.Emoticon;

public interface EmoticonSendListener {

    void onSend(Emoticon emoticon);
}
