/*
 * Stand-in for the Brightcove media API's VideoFieldEnum (com.brightcove.mobile.mediaapi.model.enums):
 * plain outside-code replacement with the fields the app asks for.
 */
package com.brightcove.mobile.mediaapi.model.enums;

import java.util.EnumSet;

public enum VideoFieldEnum {
    ID,
    NAME,
    RENDITIONS,
    FLVURL;

    public static EnumSet<VideoFieldEnum> createEmptyEnumSet() {
        return EnumSet.noneOf(VideoFieldEnum.class);
    }
}
