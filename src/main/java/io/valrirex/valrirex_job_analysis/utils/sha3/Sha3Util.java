/*
 * Hashes a string with a new SHA3_256 digest on each call, so calls share no state. It returns the
 * digest's string form in lowercase, either whole with a "0x" prefix or cut to a short id.
 */
package io.valrirex.valrirex_job_analysis.utils.sha3;

import io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.impl.SHA3_256;

import java.math.BigInteger;
import java.util.Base64;

public class Sha3Util {

    public static String txHash(String originStr) {
        MsgDigest msgDigest = new SHA3_256();
        msgDigest.update(originStr.getBytes());
        return "0x"+msgDigest.toString().toLowerCase();
    }

    public static String methodId(String originStr) {
        MsgDigest msgDigest = new SHA3_256();
        msgDigest.update(originStr.getBytes());
        // Keeps only the first eight characters and, unlike txHash, adds no "0x" prefix. Throws if
        // the string form is shorter than eight characters.
        return msgDigest.toString().toLowerCase().substring(0,8);
    }


    public static void main(String[] args) {
        String str = "RefundInvestment(string,bn.Number)";
        String result = Sha3Util.methodId(str);
        System.out.println(result);


        String text = "d38525053eefc8b11fbb237ff8c7d1dcb6e7fb5b9ebd89c5b1ebb9237d18f9eb";
        byte[] bytes = Base64.getDecoder().decode(text);
        BigInteger bigInteger = new BigInteger(1, bytes);
        System.out.println(bigInteger.toString(16));
    }

}
