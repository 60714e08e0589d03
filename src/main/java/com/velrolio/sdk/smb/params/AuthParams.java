/*
 * Parameter class with no fields or methods, so an instance carries no data.
 */
package com.velrolio.sdk.smb.params;

public class AuthParams {
}
