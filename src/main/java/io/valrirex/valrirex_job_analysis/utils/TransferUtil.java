/*
 * Divides numeric amount strings by 10^9 and prices them with exchange rates fetched over HTTP
 * through HttpClient.request, parsing the JSON replies with fastjson. gainCoinExchange supplies
 * pair rates to klinedata, btcUsdx_new and btcUsdx, and bcbUsdx supplies the rate for the
 * one-argument dollars. The static btcUsdx field is the only shared state. btcUsdx_new writes each
 * successful result there and returns it as a fallback after a failed lookup. resultString and
 * decodeString unwrap a Base64 value nested in a JSON reply.
 */
package io.valrirex.valrirex_job_analysis.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TransferUtil {
    private final static Logger log = LoggerFactory.getLogger(TransferUtil.class);
    /**
     * Written only by btcUsdx_new. It starts at zero, so a failure before any success returns
     * zero. The btcUsdx() method of the same name never reads it.
     */
    public static BigDecimal btcUsdx = BigDecimal.ZERO;

    public static String changeCongToBCB(String fee) throws Exception {
        try {
            // Dividing by 10^9 always terminates, so the exact divide cannot throw; "2500000000"
            // becomes "2.5" before StringValueUtil.retVal. A non-numeric fee, like any other
            // exception, is logged with the input and rethrown as a new Exception with no cause
            // attached.
            if (StringUtils.isEmpty(fee) || fee.equalsIgnoreCase("0")) return "0";
            BigDecimal money = new BigDecimal(fee);
            return StringValueUtil.retVal(money.divide(BigDecimal.TEN.pow(9)).toPlainString());
        } catch (Exception e) {
            log.error("非数字字符串：fee=" + fee, e);
            throw new Exception("单位转换失败");
        }
    }

    public static String changeCongToBCB(String fee, BigDecimal rate) throws Exception {
        try {
            if (StringUtils.isEmpty(fee) || fee.equalsIgnoreCase("0")) return "0";

            BigDecimal money = new BigDecimal(fee);
            // The rate is applied before the 10^9 division, so fee "1000000000" at rate 2 gives
            // "2". A null rate fails here and is rethrown like any other error.
            money = money.multiply(rate);
            return StringValueUtil.retVal(money.divide(BigDecimal.TEN.pow(9)).toPlainString());
        } catch (Exception e) {
            log.error("非数字字符串：fee=" + fee, e);
            throw new Exception("单位转换失败");
        }
    }

    public static String dollars(String amount) throws Exception {
        // Amounts of zero or below return "0" without a network call. A null or non-numeric amount
        // throws straight out, since nothing here is caught. Each positive amount makes a fresh
        // bcbUsdx request.
        if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal money = new BigDecimal(amount).multiply(bcbUsdx());
            // stripTrailingZeros followed by toPlainString turns 3.00 into "3" and keeps large
            // whole values out of exponent form.
            return StringValueUtil.retVal(money.stripTrailingZeros().toPlainString());
        } else {
            return "0";
        }
    }

    public static String dollars(String amount, BigDecimal dolar) {
        if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal money = new BigDecimal(amount).multiply(dolar);
            return StringValueUtil.retVal(money.stripTrailingZeros().toPlainString());
        } else {
            return "0";
        }
    }

    public static BigDecimal bcbUsdx() throws Exception {
        BigDecimal money = BigDecimal.ZERO;
        try {
            String ret = HttpClient.request("https://exapi.6x.com/exapi/api/invest/investSingle?code=bcb", "GET");
            JSONObject obj = JSONObject.parseObject(ret);
            System.out.println(obj.toJSONString());

            // Returns the "exchange" of the first entry whose "key" equals "usdx" in any case. It
            // returns zero if the array is absent, empty or has no match. An entry without "key"
            // throws, and every failure is logged and rethrown with a generic message.
            JSONArray datas = obj.getJSONArray("obj");
            if (datas != null && datas.size() > 0) {
                for (int i = 0; i < datas.size(); i++) {
                    JSONObject object = datas.getJSONObject(i);
                    if (object.getString("key").equalsIgnoreCase("usdx")) {
                        System.out.println("===" + object.toJSONString());
                        money = object.getBigDecimal("exchange");
                        break;
                    }
                }
            }
            return money;
        } catch (Exception e) {
            log.error("汇率获取失败", e);
            throw new Exception("汇率获取失败");
        }
    }

    public static Map<String, Object> klinedata() throws Exception {
        Map<String, Object> map = new HashMap<>();
        try {
            String ret = HttpClient.request("https://exapi.6x.com/exapi/api/klinevtwo/index", "GET");
            JSONArray jsonArray = JSONArray.parseArray(ret);
            // Only the first "BCB_USDX" entry is used. Price and rate are kept as strings, and
            // money is the BCB-to-BTC rate from a second request. With no match the map is empty,
            // and any failure becomes a generic Exception without logging.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString("coinCode").equalsIgnoreCase("BCB_USDX")) {
                    map.put("price", obj.getString("currentExchangPrice"));
                    map.put("rate", obj.getString("RiseAndFall"));
                    map.put("money", gainCoinExchange("BCB", "BTC"));
                    break;
                }
            }
            return map;
        } catch (Exception e) {
            throw new Exception("交易行情获取失败");
        }
    }


    public static BigDecimal btcUsdx_new(BigDecimal val) {

        BigDecimal money = BigDecimal.ZERO;
        try {
            BigDecimal usdx = gainCoinExchange("BTC", "USDX");
            // HALF_DOWN at scale 3 rounds an exact half toward zero, so val 1 at rate 2.4685 gives
            // 2.468. The field is updated only on success.
            money = val.multiply(usdx).setScale(3, BigDecimal.ROUND_HALF_DOWN);
            btcUsdx = money;
            return money;
        } catch (Exception e) {
            log.info("====获取btc美元价格失败====");
            return btcUsdx;
        }
    }

    public static BigDecimal btcUsdx() {
        try {
            // Chains two pair rates to price BCB in USDX: 0.0001 BTC per BCB at 10000 USDX per BTC
            // gives 1.000. Any failure is printed and zero is returned.
            BigDecimal btc = TransferUtil.gainCoinExchange("BCB", "BTC");
            BigDecimal usdx = TransferUtil.gainCoinExchange("BTC", "USDX");
            return btc.multiply(usdx).setScale(3, BigDecimal.ROUND_HALF_DOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BigDecimal.valueOf(0L);
    }


    /**
     * @return 交易对汇率
     * @throws Exception
     */
    public static BigDecimal gainCoinExchange(String in, String out) throws Exception {
        // in and out are concatenated into the query without encoding. A reply without an "obj"
        // object throws NullPointerException to the caller, and a missing "exchange" returns null.
        String ret = HttpClient.request("https://exapi.6x.com/exapi/api/invest/investDouble?currencyIn=" + in + "&currencyOut=" + out, "GET");
        JSONObject obj = JSONObject.parseObject(ret);
        JSONObject _obj = obj.getJSONObject("obj");
        return _obj.getBigDecimal("exchange");
    }


    public static String resultString(String ret) throws Exception {
        JSONObject retObj =  JSONObject.parseObject(ret);
        // Follows result, then response, then value; a missing level throws NullPointerException.
        String encodeString = retObj.getJSONObject("result").getJSONObject("response").getString("value");
        return decodeString(encodeString);
    }
    public static String decodeString(String encodeStr) throws Exception {
        String ret = "";
        // Null or empty input returns "". Otherwise standard Base64 is decoded and read as UTF-8,
        // and malformed Base64 throws IllegalArgumentException.
        if (!StringUtils.isEmpty(encodeStr)) {
            Base64.Decoder decoder = Base64.getDecoder();
            ret = new String(decoder.decode(encodeStr), "UTF-8");
        }
        return ret;
    }

}
