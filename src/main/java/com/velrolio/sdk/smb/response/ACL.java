package com.velrolio.sdk.smb.response;

import java.util.HashMap;

/**
 * Access list of a server object: for each user id (or "*" for everyone) whether it may read and
 * whether it may write. Built by AclTypeAdapter.
 */
public class ACL {

    private final HashMap<String, Boolean> readAccess;
    private final HashMap<String, Boolean> writeAccess;

    public ACL(HashMap<String, Boolean> readAccess, HashMap<String, Boolean> writeAccess) {
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
    }
}
