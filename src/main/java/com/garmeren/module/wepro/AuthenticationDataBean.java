/*
 * Gson fills license_list by its JSON key, so callers must handle a null list when the key is
 * absent.
 */
package com.garmeren.module.wepro;

import java.util.List;

/**
 * Answer of the licence lookup for a verification id; an id is verified when the list is not
 * empty. The entries are kept as parsed, since only their presence is read.
 */
public class AuthenticationDataBean {
    private List<Object> license_list;

    public List<Object> getLicense_list() {
        return license_list;
    }
}
