package com.lorvofen.wemeet.richbag.ui;

import com.lorvofen.wemeet.support.BrowserActivity;

/**
 * The red-packet page: the app's browser opened on the address given as the intent's data
 * (RedPacketShareApi.getPacketUrl()).
 */
public class PacketActivity extends BrowserActivity {
}
