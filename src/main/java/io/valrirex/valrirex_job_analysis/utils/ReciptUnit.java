package io.valrirex.valrirex_job_analysis.utils;

import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;

import java.math.BigDecimal;

import org.springframework.util.StringUtils;

public class ReciptUnit {

    /**
     * @param value raw value; if it contains "v" the number is cut out of the wrapping text first
     * */
    public static String parseValue(String value) {
        if(StringUtils.isEmpty(value)){
            return "";
        }
        if(value.contains("v")) {
            // When value contains "v", the first five characters and the last one are cut off
            // before parsing. Zero or negative numbers come back unscaled.
            String temp = value.substring(5, value.length()-1);
            BigDecimal bigDecimal = new BigDecimal(temp);
            if(bigDecimal.compareTo(BigDecimal.valueOf(0)) <= 0){
                return bigDecimal.toString();
            }
            // Dividing by 10^9 always terminates, so exact division cannot throw. "1500000000"
            // gives "1.5", and toPlainString keeps small amounts out of exponent form.
            return bigDecimal.divide(BigDecimal.valueOf(Math.pow(10,9))).toPlainString();
        }
        // Text that is not numeric throws NumberFormatException below.
        if(value.equals("0")){
            return value;
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.divide(BigDecimal.valueOf(Math.pow(10,9))).toPlainString();//toPlainString avoids scientific notation
    }


    /**
     * change the position between fromAddress and toAddress
     */
    public static void changePostion (InternalTransaction internalTransaction){
        //Keep old fromAddress in a temp
        String temp = internalTransaction.getFromAddress();
        //Make old toAddress be new fromAddress
        internalTransaction.setFromAddress(internalTransaction.getToAddress());
        //Make old fromAddress be new toAddress
        internalTransaction.setToAddress(temp);
    }

}
