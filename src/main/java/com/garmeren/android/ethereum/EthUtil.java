/*
 * Generates an Ethereum key pair from BouncyCastle's secp256k1 parameters and derives the address
 * from the public point with Keccak-256. It writes the private key to PersistStorage and returns
 * both values as strings.
 */
package com.garmeren.android.ethereum;

import com.garmeren.android.dao.PersistStorage;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Ethereum key helpers.
 */
public class EthUtil {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    /**
     * Makes a new secp256k1 key pair: "privateKey" is the key as 64 hex digits, "publicKey" the
     * "0x" address (last 20 bytes of the Keccak-256 of the public point). The private key is kept
     * in the ethereum storage under the account id.
     */
    public static Map<String, String> createWallet(Long accountId) {
        SecureRandom random = new SecureRandom();
        BigInteger n = CURVE.getN();
        BigInteger d;
        // Redraws until d lies in 1..n-1, because a 256-bit draw can be 0 or reach n.
        do {
            d = new BigInteger(256, random);
        } while (d.signum() == 0 || d.compareTo(n) >= 0);

        ECPoint point = CURVE.getG().multiply(d).normalize();
        byte[] pub = point.getEncoded(false);
        KeccakDigest keccak = new KeccakDigest(256);
        // Hashes only the 64 coordinate bytes, skipping the leading format byte of the 65-byte
        // uncompressed encoding.
        keccak.update(pub, 1, pub.length - 1);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);

        StringBuilder address = new StringBuilder("0x");
        // Bytes 12 to 31 are the hash's last 20. The & 0xff keeps each byte positive, so -1 prints
        // as ff.
        for (int i = 12; i < 32; i++) {
            address.append(String.format("%02x", hash[i] & 0xff));
        }
        // %064x zero-pads, so a small d still gives exactly 64 hex digits.
        String privateKey = String.format("%064x", d);

        PersistStorage.getStorage(PersistStorage.ETHEREUM).putString(String.valueOf(accountId), privateKey).commit();

        Map<String, String> wallet = new HashMap<>();
        wallet.put("publicKey", address.toString());
        wallet.put("privateKey", privateKey);
        return wallet;
    }
}
