/*
 * Groups an EthToken with a title, contract address, balance and account name. All are set by the
 * package-private constructor and can be read only within this package.
 */
package com.garmeren.module.zodiac;

import com.garmeren.android.ethereum.EthToken;

public class ToTransferEvent {
    EthToken token;
    String title;
    String contractAddress;
    Double balance;
    String eosAccountName;
    ToTransferEvent (EthToken token, String title, String contractAddress, Double balance, String eosAccountName) {
        this.token = token;
        this.title = title;
        this.contractAddress = contractAddress;
        this.balance = balance;
        this.eosAccountName = eosAccountName;
    }
}
