/*
 * Immutable pair of a public and a private key. ChainUtil.getKey builds one locally or has Gson
 * fill it from the server's publicKey and privateKey keys.
 */
package com.garmeren.android.eos.bean;

public class Key {
    private String publicKey;
    private String privateKey;

    public Key(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
