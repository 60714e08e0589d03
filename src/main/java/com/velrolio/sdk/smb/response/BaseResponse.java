package com.velrolio.sdk.smb.response;

/**
 * Base of every body the VPN API answers with.
 */
public class BaseResponse {
}
