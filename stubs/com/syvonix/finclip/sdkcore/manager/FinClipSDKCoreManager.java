// Stand-in for the vendor's SDK core (com.syvonix.finclip.sdkcore): SM4 content crypto, SM3,
// SHA-256 and SM2 are handed on to BouncyCastle. Its SDK-key decoding refuses every key.
package com.syvonix.finclip.sdkcore.manager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class FinClipSDKCoreManager {

    private static final String PREFIX = "__&SM&__";

    /**
     * SM4-CBC. The IV is the first half of the content's SM3 and the key the first half of the
     * IV's SM3; the IV goes in front of the cipher text, so the same content gives the same text.
     */
    public String encodeContentBySM(String content) {
        if (content == null) {
            return null;
        }
        byte[] plain = content.getBytes(StandardCharsets.UTF_8);
        byte[] iv = Arrays.copyOf(digest(new SM3Digest(), plain), 16);
        return PREFIX + Base64.toBase64String(Arrays.concatenate(iv, sm4(true, iv, plain)));
    }

    public String decodeContentBySM(String text) {
        if (text == null) {
            return null;
        }
        byte[] all = Base64.decode(text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : text);
        byte[] iv = Arrays.copyOf(all, 16);
        return new String(sm4(false, iv, Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
    }

    /** SM3 as lowercase hex. */
    public String messageDigestBySM(String text) {
        return Hex.toHexString(digest(new SM3Digest(), text.getBytes(StandardCharsets.UTF_8)));
    }

    /** SHA-256 as lowercase hex. */
    public String messageDigestBySHA(String text) {
        return Hex.toHexString(digest(new SHA256Digest(), text.getBytes(StandardCharsets.UTF_8)));
    }

    /** SM2 (C1C3C2) with a Base64 public key (X||Y, or with the 04 prefix), as Base64. */
    public String encodeBySM2(String text, String publicKey) {
        try {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            byte[] key = Base64.decode(publicKey);
            if (key.length == 64) {
                key = Arrays.prepend(key, (byte) 4);
            }
            ECDomainParameters domain = new ECDomainParameters(x9);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(
                    new ECPublicKeyParameters(x9.getCurve().decodePoint(key), domain), new SecureRandom()));
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            return Base64.toBase64String(engine.processBlock(plain, 0, plain.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SDK-key decoding: no key is decoded here, so every key is refused. */
    public String decodeKeyBySM(String sdkKey) {
        return null;
    }

    /** The older SDK-key decoding: refuses every key as well. */
    public String decodeKey(String sdkKey) {
        return null;
    }

    private static byte[] digest(Digest d, byte[] in) {
        byte[] out = new byte[d.getDigestSize()];
        d.update(in, 0, in.length);
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] sm4(boolean encrypt, byte[] iv, byte[] in) {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Arrays.copyOf(digest(new SM3Digest(), iv), 16)), iv));
            byte[] out = new byte[cipher.getOutputSize(in.length)];
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            n += cipher.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
