package com.garmeren.android.ethereum;

/**
 * An Ethereum token that a transfer screen is opened for.
 */
public class EthToken {
}
