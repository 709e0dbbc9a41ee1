/*
 * Getters only over an account name and a private key string; nothing here assigns them, so both
 * stay null unless parsing fills them.
 */
package com.garmeren.android.eos.bean;

public class QRcodeLoginBean {
    private String chainScanLoginAccountName;
    private String chainScanLoginPrivateKey;

    public String getChainScanLoginAccountName() {
        return chainScanLoginAccountName;
    }

    public String getChainScanLoginPrivateKey() {
        return chainScanLoginPrivateKey;
    }
}
