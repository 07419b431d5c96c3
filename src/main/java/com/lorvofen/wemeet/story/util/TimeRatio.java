/*
 * Turns lefttime minus timerange, in milliseconds, into a percent of one day; 43,200,000 gives 50.
 */
package com.lorvofen.wemeet.story.util;

public class TimeRatio {

    public static float toPercent(long timerange,long lefttime)
    {
        return (float)(lefttime - timerange)*1.0f/(1000*60*60*24.0f)*100;
    }
}
