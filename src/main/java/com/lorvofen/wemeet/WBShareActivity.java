/*
 * Subclasses WBShareCallBackActivity without adding anything, so all behavior comes from it.
 */
package com.lorvofen.wemeet;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
