/*
 * Reports whether a page body carries a WISPr gateway XML block, by matching the whole text
 * against one precompiled, case-insensitive pattern.
 */
package com.selvavik.offload.agent.network;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WisprDetector {
    private final static String LOG_TAG = WisprDetector.class.getName();
    /**
     * DOTALL lets the wildcards cross line breaks, and the outer .* are needed because matches()
     * must cover the entire string. For example, text holding <WISPAccessGatewayParam
     * ...>...</WISPAccessGatewayParam> anywhere matches.
     */
    private final static Pattern WISPR_PATTERN = Pattern.compile(".*<WISPAccessGatewayParam..*WISPAccessGatewayParam>.*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    public boolean isWisprContent(final String content) {
        boolean isWisprContent = true;
        Log.d(LOG_TAG, "Attempting to detect WISPr xml in content [" + content + "]");
        // Null or empty content is never WISPr.
        if (content == null || content.length() < 1) {
            isWisprContent = false;
            Log.d(LOG_TAG, "Content is null or empty. Cannot detect WISPr.");
        } else {
            Matcher matcher = WISPR_PATTERN.matcher(content);
            if (matcher.matches()) {
                Log.d(LOG_TAG, "Detected WISPr xml");
            } else {
                isWisprContent = false;
                Log.d(LOG_TAG, "Failed to detected WISPr xml");
            }
        }
        return isWisprContent;
    }
}
