/*
 * Talks to a blockchain node over HTTP GET through HttpClient, building URLs from the static
 * NodeService.baseUrl, except chainStatus(String), which takes its own base URL. The abci_query
 * calls read result.response.value from the JSON reply and pass it through
 * TransferUtil.decodeString before parsing further. Most methods log a failure and rethrow a plain
 * Exception with the message; gainTokenContractForAddressMessage and saveMethodByContract instead
 * log and return null or what they built so far. saveMethodByContract is the one writer: it stores
 * each parsed Method in MongoDB and in MethodService, then upserts the BcbContract for the
 * contract's address.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.domain.entity.BcbContract;
import io.valrirex.valrirex_job_analysis.domain.entity.Method;
import io.valrirex.valrirex_job_analysis.domain.repository.BcbContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.MethodRepository;
import io.valrirex.valrirex_job_analysis.utils.HttpClient;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 关于区块链url相关
 */
@Service
public class ChainURLMessageService {

    private static final Logger log = LoggerFactory.getLogger(ChainURLMessageService.class);

    /**
     * Used only to call getUrl() when NodeService.baseUrl is empty, in
     * gainTokenContractForAddressMessage.
     */
    @Autowired
    NodeService nodeService;

    @Autowired
    MethodRepository methodRepository;

    /**
     * Receives each Method right after its MongoDB save, so every saved method goes to both stores
     * in turn.
     */
    @Autowired
    MethodService methodService;

    /**
     * Looked up by the address in the node's reply to decide whether saveMethodByContract inserts
     * or replaces a BcbContract.
     */
    @Autowired
    private BcbContractRepository bcbContractRepository;

    /**
     * 查询区块基本信息
     *
     * @param url
     * @return
     * @throws Exception
     */
    public String chainStatus(String url) throws Exception {
        // Appends /status to the caller's url rather than to NodeService.baseUrl; on failure the
        // new Exception keeps the message text but not the original cause.
        try {
            return HttpClient.request(new StringBuffer(url).append("/status").toString(), "GET");
        } catch (Exception e) {
            log.error("查询区块基本信息失败，节点不可用:", e);
            throw new Exception("查询区块基本信息失败，节点不可用:" + e.getMessage());
        }
    }

    /**
     * Same status request on NodeService.baseUrl with a time parameter, e.g. timeStamp 42 gives
     * baseUrl + "/status?time=42"; a null timeStamp is appended as the text "null".
     */
    public String chainStatus(Long timeStamp) throws Exception {
        try {
            return HttpClient.request(new StringBuffer(NodeService.baseUrl).append("/status?time=").append(timeStamp).toString(), "GET");
        } catch (Exception e) {
            log.error("查询区块基本信息失败，节点不可用:", e);
            throw new Exception("查询区块基本信息失败，节点不可用:" + e.getMessage());
        }
    }

    /**
     * 查询区块创世信息
     *
     * @return
     * @throws Exception
     */
    public String chainGenesis() throws Exception {
        // Returns the raw genesis body unparsed, leaving JSON handling to the caller.
        try {
            return HttpClient.request(new StringBuffer(NodeService.baseUrl).append("/genesis").toString(), "GET");
        } catch (Exception e) {
            log.error("获取创始区块信息失败:", e);
            throw new Exception("获取创始区块信息失败" + e.getMessage());
        }
    }


    /**
     * 查询区块代币基本信息
     *
     * @param contractAddr 合约地址
     * @return
     * @throws Exception
     */
    public String TokenMessage(String contractAddr) throws Exception {
        // The path argument is wrapped in double quotes, giving
        // /abci_query?path="/token/<contractAddr>".
        try {
            String str = HttpClient.request(new StringBuffer(NodeService.baseUrl)
                    .append("/abci_query")
                    .append("?path=\"/token/")
                    .append(contractAddr).append("\"").toString(), "GET");
            // The reply is parsed and decoded twice, once for this log line and once for the
            // return; a missing result or response object raises a NullPointerException, which the
            // catch rethrows as a plain Exception.
            log.info("niains"+TransferUtil.decodeString(JSONObject.parseObject(str).getJSONObject("result").getJSONObject("response").getString("value")));
            return TransferUtil.decodeString(JSONObject.parseObject(str)
                    .getJSONObject("result")
                    .getJSONObject("response")
                    .getString("value"));
        } catch (Exception e) {
            log.error("查询代币信息失败:", e);
            throw new Exception("查询代币信息失败:" + e.getMessage());
        }
    }


    /**
     * 查询区块交易详细信息
     *
     * @param blockHeight 区块高度
     * @return
     * @throws Exception
     */
    public String BlockTransactionInto(Long blockHeight) throws Exception {
        // Height 100 requests baseUrl + "/block?height=100"; a null height fails at toString() and
        // is rethrown as the generic Exception.
        try {
            return HttpClient.request(new StringBuffer(NodeService.baseUrl)
                    .append("/block")
                    .append("?height=").append(blockHeight.toString()).toString(), "GET");
        } catch (Exception e) {
            log.error("查询区块信息失败:", e);
            throw new Exception("查询区块信息失败:" + e.getMessage());
        }
    }

    /**
     * 查询和区块交易相关的收据信息
     *
     * @param blockHeight 区块高度
     * @return
     * @throws Exception
     */
    public String BlockTransactionOuterData(Long blockHeight) throws Exception {
        // Takes the same height form as BlockTransactionInto and returns the block_results body
        // raw.
        try {
            return HttpClient.request(new StringBuffer(NodeService.baseUrl)
                    .append("/block_results?height=").append(blockHeight.toString()).toString(), "GET");
        } catch (Exception e) {
            log.error("查询区块交易收据信息失败:", e);
            throw new Exception("查询区块交易收据信息失败:" + e.getMessage());
        }
    }

    /**
     * 校验该合约是否为联合钱包地址或为联合钱包合约但未设置代币手续费
     *
     * @param contractAddr 被校验合约地址
     * @return
     * @throws Exception
     */
    public Boolean checkJointPurse(String contractAddr) throws Exception {
        // Three outcomes: an empty body returns false, an empty result.response.value returns
        // true, and any other parsed reply falls through to false at the end.
        try {
            String ret = HttpClient.request(new StringBuffer(NodeService.baseUrl)
                    .append("/abci_query?path=").append("\"/unitedtoken/" + contractAddr + "/fee\"").toString(), "GET");
            // An unreachable node is reported as false, not as an exception, so callers cannot
            // tell it apart from a contract whose fee is set.
            if (StringUtils.isEmpty(ret)) {
                log.error("节点不可用！");
                return false;
            }
            JSONObject obj = JSONObject.parseObject(ret);
            // An empty value means the node holds nothing at the unitedtoken fee path, which is
            // the true case.
            if (StringUtils.isEmpty(obj.getJSONObject("result").getJSONObject("response").getString("value"))) {
                return true;
            }
        } catch (Exception e) {
            // Parse failures and a missing result or response object end here as a thrown
            // Exception.
            log.error("校验该合约是否为联合钱包地址或为联合钱包合约但未设置代币手续费失败:", e);
            throw new Exception("校验该合约是否为联合钱包地址或为联合钱包合约但未设置代币手续费失败:" + e.getMessage());
        }
        // Reached only when the fee value is non-empty.
        return false;
    }

    /**
     * 获取该地址拥有的代币
     *
     * @param address
     * @return
     */
    public List<String> gainTokenContractForAddressMessage(String address) {
        // Unlike the other queries this one never throws: every failure path returns null.
        try {
            //防止节点为空的异常
            if (StringUtils.isEmpty(NodeService.baseUrl))
                nodeService.getUrl();
            // The path is /account/ex/<address>, quoted like the other abci_query calls.
            String ret = HttpClient.request(new StringBuffer(NodeService.baseUrl)
                    .append("/abci_query?path=\"/account/ex/").append(address).append("\"").toString(), "GET");

            // An empty body, an empty value and an empty array all return null rather than an
            // empty list.
            if (StringUtils.isEmpty(ret)) return null;

            String contractMessage = JSONObject.parseObject(ret).getJSONObject("result").getJSONObject("response").getString("value");
            if (StringUtils.isEmpty(contractMessage)) {
                return null;
            }

            // The decoded value must be a JSON array; anything else throws and ends as null in the
            // catch.
            JSONArray tokenContractJSONArray = JSONArray.parseArray(TransferUtil.decodeString(contractMessage));
            List<String> resultList = new ArrayList<>();
            if (ObjectUtils.isEmpty(tokenContractJSONArray)) return null;
            for (int i = 0; i < tokenContractJSONArray.size(); i++) {
                String exstr = tokenContractJSONArray.get(i).toString();
                // Keeps entries containing "token" anywhere and drops everything up to the last
                // slash, e.g. "/account/ex/A/token/C" yields "C"; an entry with no slash is kept
                // whole, since lastIndexOf gives -1.
                if (exstr.contains("token"))
                    resultList.add(exstr.substring(exstr.lastIndexOf("/") + 1, exstr.length()));
            }
            // An empty list here means the array had entries but none contained token.
            return resultList;
        } catch (Exception e) {
            // The exception object is not passed to the logger, so its stack trace is not
            // recorded.
            log.error("获取地址" + address + "代币信息异常");
            return null;
        }
    }

    /**
     * 获取地址的代币余额
     *
     * @param address
     * @return
     */
    public String gainTokenBalance(String address, String contract) throws Exception {
        // The path is /account/ex/<address>/token/<contract>; the balance field of the decoded
        // value is converted by TransferUtil.changeCongToBCB.
        try {
            String ret = HttpClient.request(new StringBuilder(NodeService.baseUrl)
                    .append("/abci_query?path=\"/account/ex/").append(address).append("/token/").append(contract)
                    .append("\"").toString(), "GET");

            // An empty body gives null while a missing balance entry gives "0", so callers see two
            // different results when there is no data.
            if (StringUtils.isEmpty(ret)) return null;

            String balanceMessage = JSONObject.parseObject(ret).getJSONObject("result").getJSONObject("response").getString("value");
            //如果无该地址的代币信息，则余额为0，不影响
            if (StringUtils.isEmpty(balanceMessage)) {
                return "0";
            }
            //解析账户信息中的余额并换算
            return TransferUtil.changeCongToBCB(JSONObject.parseObject(TransferUtil.decodeString(balanceMessage)).getString("balance"));

        } catch (Exception e) {
            // Rethrows without the cause or its message; the stack trace is kept only in this log
            // call.
            log.error("获取" + address + "在合约" + contract + "余额异常", e);
            throw new Exception("获取" + address + "在合约" + contract + "余额异常");
        }
    }


    /**
     * Fetches the contract definition from the node, saves its methods and interfaces through
     * saveMethod, and upserts the matching BcbContract; it returns both lists combined, methods
     * first.
     */
    public List<Method> saveMethodByContract(String contract) {
        // Stays null if the request fails or returns an empty body before the list is created.
        List<Method> methodList = null;
        try {
            String url = StringValueUtil.appendString(NodeService.baseUrl, "/abci_query?path=\"/contract/", contract, "\"");
            String res = HttpClient.request(url, "GET");
            if (StringUtils.isEmpty(res)) {
                return null;
            }
            // From here on, an exception still returns this list holding the methods already
            // saved.
            methodList = new ArrayList<>();
            JSONObject dataObject = JSONObject.parseObject(res);
            JSONObject response = dataObject.getJSONObject("result").getJSONObject("response");
            // value is decoded before parsing; the contract JSON carries methods, interfaces and
            // the BcbContract fields.
            String value = TransferUtil.decodeString(response.getString("value"));
            JSONObject jsonObject = JSONObject.parseObject(value);
            JSONArray methodArr = jsonObject.getJSONArray("methods");
            List<Method> methods = null;
            // methods stays null when the array is missing or empty, and that null is stored on
            // the BcbContract below.
            if (!ObjectUtils.isEmpty(methodArr)) {
                methods = saveMethod(methodArr);
                if (!ObjectUtils.isEmpty(methods)) {
                    methodList.addAll(methods);
                }
            }

            // Interfaces are handled the same way and appended after methods.
            JSONArray interfacesArr = jsonObject.getJSONArray("interfaces");
            List<Method> interfaces = null;
            if (!ObjectUtils.isEmpty(interfacesArr)) {
                interfaces = saveMethod(interfacesArr);
                if (!ObjectUtils.isEmpty(interfaces)) {
                    methodList.addAll(interfaces);
                }
            }
            //通过address获取模板合约
            String address = jsonObject.getString("address");
            // Keyed on the address inside the node's reply, not on the contract argument.
            BcbContract bcbContract = bcbContractRepository.findByAddress(address);

            //bcbContract为空则新建，否则沿用原id重新构造
            if (bcbContract == null) {
                // New contract: the id is left unset, so the save below inserts it with a
                // generated ObjectId.
                bcbContract = BcbContract.builder()
                        .account(jsonObject.getString("account"))
                        .address(jsonObject.getString("address"))
                        .owner(jsonObject.getString("owner"))
                        .name(jsonObject.getString("name"))
                        .version(jsonObject.getString("version"))
                        .codeHash(jsonObject.getString("codeHash"))
                        .effectHeight(jsonObject.getLong("effectHeight"))
                        .loseHeight(jsonObject.getLong("loseHeight"))
                        .keyPrefix(jsonObject.getString("keyPrefix"))
                        .mine(jsonObject.getString("mine"))
                        .token(jsonObject.getString("token"))
                        .orgID(jsonObject.getString("orgID"))
                        .methods(methods)
                        .interfaces(interfaces)
                        .chainVersion(jsonObject.getInteger("chainVersion"))
                        .build();
            } else {
                // Existing contract: only the id is kept and every other field is taken from the
                // reply, so the save replaces the stored document.
                bcbContract = BcbContract.builder()
                        .id(bcbContract.getId())
                        .account(jsonObject.getString("account"))
                        .address(jsonObject.getString("address"))
                        .owner(jsonObject.getString("owner"))
                        .name(jsonObject.getString("name"))
                        .version(jsonObject.getString("version"))
                        .codeHash(jsonObject.getString("codeHash"))
                        .effectHeight(jsonObject.getLong("effectHeight"))
                        .loseHeight(jsonObject.getLong("loseHeight"))
                        .keyPrefix(jsonObject.getString("keyPrefix"))
                        .mine(jsonObject.getString("mine"))
                        .token(jsonObject.getString("token"))
                        .orgID(jsonObject.getString("orgID"))
                        .methods(methods)
                        .interfaces(interfaces)
                        .chainVersion(jsonObject.getInteger("chainVersion"))
                        .build();
            }

            bcbContractRepository.save(bcbContract);
        } catch (Exception e) {
            // Logged at info level and swallowed; the caller sees only a null or partial list.
            log.info(StringValueUtil.appendString("通过合约", contract, "查询方法信息失败"), e);
        }
        return methodList;
    }

    /**
     * Upserts each element by methodId and returns those that saved, or null for an empty input
     * array.
     */
    private List<Method> saveMethod(JSONArray methodArr) {
        if (ObjectUtils.isEmpty(methodArr)) return null;
        List<Method> methodList = new ArrayList<>();
        int size = methodArr.size();
        for (int index = 0; index < size; index++) {
            JSONObject object = methodArr.getJSONObject(index);
            // Elements that are null, empty or lack a methodId are skipped.
            if (ObjectUtils.isEmpty(object) || StringValueUtil.isEmpty(object.getString("methodId"))) continue;
            String methodId = object.getString("methodId");
            BigDecimal gas = object.getBigDecimal("gas");
            String methodName = object.getString("prototype");
            // An existing Method is reused, so gas and functionName are updated in place rather
            // than duplicated.
            Method method = methodRepository.findByMethodId(methodId);
            if (ObjectUtils.isEmpty(method)) {
                method = new Method();
                method.setMethodId(methodId);
            }
            method.setGas(gas);
            // The node's prototype field is stored as functionName.
            method.setFunctionName(methodName);
            method.setMethodId(methodId);
            // If methodRepository.save succeeds but methodService.save fails, the MongoDB write
            // stays and the method is only left out of the returned list.
            try {
                methodRepository.save(method);
                methodService.save(method);
                methodList.add(method);
            } catch (Exception e) {
                log.warn("methodId保存失败");
            }
        }
        // Can be empty when every element was skipped or failed to save.
        return methodList;
    }
}
