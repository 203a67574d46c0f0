package io.valrirex.valrirex_job_analysis.utils;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public class ParserBcbTx {

    /**
     * Lowercase hex of the bytes; method ids read this way are Redis keys.
     */
    public static String toHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    /**
     * One type code per parameter of a prototype such as Transfer(types.Address,bn.Number):
     * 0 a number shown in decimal, 1 bytes shown in hex, 2 text, 3 a list of addresses or
     * strings, 4 anything else.
     */
    public static List<Integer> parserMethodName(String prototype) {
        List<Integer> types = new ArrayList<>();
        int start = prototype.indexOf('(');
        int end = prototype.indexOf(')', start);
        String params = prototype.substring(start + 1, end).trim();
        if (params.isEmpty()) {
            return types;
        }
        for (String param : params.split(",")) {
            types.add(paramType(param.trim().replace("*", "")));
        }
        return types;
    }

    private static int paramType(String type) {
        if (type.equals("[]byte") || type.endsWith("Hash") || type.endsWith("Key")) {
            return 1;
        }
        if (type.startsWith("[]")) {
            return 3;
        }
        if (type.equals("string") || type.equals("types.Address") || type.equals("smc.Address")) {
            return 2;
        }
        if (type.equals("bn.Number") || type.equals("big.Int") || type.matches("u?int(8|16|32|64)?")) {
            return 0;
        }
        return 4;
    }

    public static byte[] unitByteArray(byte[] first, byte[] second) {
        return Arrays.concatenate(first, second);
    }

    public static byte[] encodeRipeMD160(byte[] data) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
