/*
 * Checks ChainUtil's key handling and its group messages. getPublicKey and sign are read
 * immediately after they return, so these calls must answer synchronously. The signature is
 * verified independently with Bouncy Castle ECDSA over secp256k1. The group test sends a message,
 * lists it, and reads the local copy. It then points chainDomain at an unreachable port to see
 * that a failed listing answers false and leaves the local copy in place.
 */
package com.garmeren.android.eos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Chat;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ChainUtilRoomTest extends ServerTestBase {
    private static final String PVK = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";
    private static final String PUB = "EOS6MRyAjQq8ud7hVNYcfnVPJqcVpscN5So8BhtHuGYqET5GDW5CV";

    @Test
    public void signatureOfTheKeyVerifiesUnderItsPublicKey() throws Exception {
        String[] pub = new String[1];
        // The private key must give the known public key string.
        ChainUtil.getPublicKey(PVK, (success, key) -> pub[0] = key);
        assertEquals(PUB, pub[0]);

        String[] sig = new String[1];
        ChainUtil.sign("hello chain", PVK, (success, sign) -> sig[0] = sign.getSignature());
        X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        // The public key text after its three-character prefix is base58-decoded, and its first 33
        // bytes are read as a compressed curve point; anything beyond those bytes is dropped.
        byte[] point = Arrays.copyOf(unbase58(PUB.substring(3)), 33);
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(point), domain));
        // The signature is read as hex: the first 64 characters give r and the rest give s.
        BigInteger r = new BigInteger(sig[0].substring(0, 64), 16), s = new BigInteger(sig[0].substring(64), 16);
        // The digest checked is SHA-256 of the message's UTF-8 bytes, so sign must have signed
        // that same hash.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("hello chain".getBytes("UTF-8"));
        assertTrue(verifier.verifySignature(digest, r, s));
        // s must be at most half the curve order n.
        assertTrue("low s", s.compareTo(curve.getN().shiftRight(1)) <= 0);
    }

    @Test
    public void hexKeyMatchesWifAndBadChecksumIsRefused() {
        List<Object> answers = new ArrayList<>();
        // Answers are collected in call order. The 64-hex-digit key must give the same public key
        // as the WIF string, the WIF with its last character changed to 4 must be refused, and a
        // string that is no key must fail to sign.
        ChainUtil.getPublicKey("d2653ff7cbb2d8ff129ac27ef5781ce68b2558c41a74af1f2ddca635cbeef07d", (success, key) -> answers.add(key));
        ChainUtil.getPublicKey(PVK.substring(0, PVK.length() - 1) + "4", (success, key) -> answers.add(success));
        ChainUtil.sign("x", "not a key", (success, sign) -> answers.add(success));
        assertEquals(Arrays.asList(PUB, false, false), answers);
    }

    @Test
    public void groupMessageSentIsListedAndKeptLocally() throws Exception {
        // Requests go to the test server here; the last part of the test switches to port 1 to
        // make the read fail.
        AppConfiguration.get().chainDomain = "localhost:" + server.getPort();
        String[] id = new String[1];
        CountDownLatch sent = new CountDownLatch(1);
        ChainUtil.sendGroupChatComment("chat", "7", "g1", -1, "hello group", PVK, new IDCallback() {
            @Override
            public void callback(boolean success, String newId, String info) {
                // A failed send leaves null, which the check after the wait rejects just like an
                // empty id.
                id[0] = success ? newId : null;
                sent.countDown();
            }
        });
        awaitOnMain(sent);
        assertFalse(id[0] == null || id[0].isEmpty());

        List<Chat> listed = new ArrayList<>();
        CountDownLatch read = new CountDownLatch(1);
        ChainUtil.getGroupChatMessageList("chat", "7", null, true, "g1", PVK, "-1", null, (success, chats) -> {
            assertTrue(success);
            listed.addAll(chats);
            read.countDown();
        });
        awaitOnMain(read);
        assertEquals(1, listed.size());
        assertEquals("hello group", listed.get(0).Message);
        // The listed ID must equal the id string returned by the send, parsed as a Long.
        assertEquals(Long.valueOf(id[0]), listed.get(0).ID);

        List<Chat> local = new ArrayList<>();
        // The local copy is read right after the call returns, so this load must answer
        // synchronously.
        ChainUtil.loadLocalFromChatGroupMessage("chat", "7", "g1", PVK, (success, chats) -> local.addAll(chats));
        assertEquals("hello group", local.get(0).Message);

        // a failed read answers false and leaves the local copy alone
        AppConfiguration.get().chainDomain = "localhost:1";
        List<Object> failed = new ArrayList<>();
        CountDownLatch refused = new CountDownLatch(1);
        // With nothing listening on port 1, the listing must still call back, with false.
        ChainUtil.getGroupChatMessageList("chat", "7", null, true, "g1", PVK, "-1", null, (success, chats) -> {
            failed.add(success);
            refused.countDown();
        });
        awaitOnMain(refused);
        assertEquals(Arrays.asList(false), failed);
        local.clear();
        ChainUtil.loadLocalFromChatGroupMessage("chat", "7", "g1", PVK, (success, chats) -> local.addAll(chats));
        // The one message saved by the first listing must still be there.
        assertEquals(1, local.size());
    }

    /**
     * Decodes base58 by reading the text as one base-58 number. toByteArray may prepend a zero
     * sign byte when the top bit is set, and that byte is stripped.
     */
    private static byte[] unbase58(String text) {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        BigInteger n = BigInteger.ZERO;
        for (char c : text.toCharArray())
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(alphabet.indexOf(c)));
        byte[] bytes = n.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
