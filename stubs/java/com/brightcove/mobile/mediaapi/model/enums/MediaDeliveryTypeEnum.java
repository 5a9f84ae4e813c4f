/*
 * Stand-in for the Brightcove media API's MediaDeliveryTypeEnum (com.brightcove.mobile.mediaapi.model.enums):
 * plain outside-code replacement. The stand-in server gives plain HTTP URLs either way.
 */
package com.brightcove.mobile.mediaapi.model.enums;

public enum MediaDeliveryTypeEnum {
    DEFAULT,
    HTTP
}
