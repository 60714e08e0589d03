/*
 * BaseResponse subtype with no fields of its own.
 */
package com.velrolio.sdk.smb.response;

public class NearestResponse extends BaseResponse {
}
