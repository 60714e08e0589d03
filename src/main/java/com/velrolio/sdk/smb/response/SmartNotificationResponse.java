/*
 * BaseResponse subtype with no fields, so a parsed body keeps no data.
 */
package com.velrolio.sdk.smb.response;

public class SmartNotificationResponse extends BaseResponse {
}
