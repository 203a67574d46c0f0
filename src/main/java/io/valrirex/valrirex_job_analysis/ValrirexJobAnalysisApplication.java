/*
 * Starts the Spring Boot application with scheduling enabled, and blocks startup until the chain
 * genesis is loaded from a node. The genesis supplies the shared chain id, the reward addresses,
 * the fee strategies cached in Redis, and the genesis contracts with their methods. Only after
 * this succeeds is the function init switch turned on, and then the method list from the
 * `methodId` property is saved.
 */
package io.valrirex.valrirex_job_analysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.domain.dto.PoundageDto;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.Method;
import io.valrirex.valrirex_job_analysis.domain.entity.RewardAddress;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.RewardAddressRepository;
import io.valrirex.valrirex_job_analysis.service.ChainURLMessageService;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.FunctionService;
import io.valrirex.valrirex_job_analysis.service.MethodService;
import io.valrirex.valrirex_job_analysis.service.NodeService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@SpringBootApplication
@EnableScheduling
public class ValrirexJobAnalysisApplication implements CommandLineRunner {

	private static final Logger log = LoggerFactory.getLogger(ValrirexJobAnalysisApplication.class);

	@Autowired
	private NodeService nodeService;

	@Autowired
	private ContractService contractService;

	@Autowired
	private MethodService methodService;

	@Autowired
	private ChainURLMessageService chainURLMessageService;

	@Autowired
	private ContractRepository contractRepository;

	@Autowired
	private FunctionService functionService;

	@Autowired
	private CommonService commonService;

	@Autowired
	RedisService redisService;

	@Autowired
	RewardAddressRepository rewardAddressRepository;

	@Value("${methodId}")
	private String bcbMethodId;

	public static void main(String[] args) {
		SpringApplication.run(ValrirexJobAnalysisApplication.class, args);
	}

	@Override
	public void run(String... args) throws Exception {
		// `initGenesis` returns only after a load attempt succeeds, so `loadMethodId` always runs
		// after the genesis data and the init switch are in place.
		initGenesis();
		loadMethodId();
	}

	private void initGenesis() {
		String baseUrl = "";
		boolean isException;
		// Each failure repeats the whole load after a 10 ms pause, with no limit on attempts, so
		// startup hangs for as long as the node is unreachable or its reply is malformed.
		do {
			isException = false;
			try {
				baseUrl = nodeService.getUrl();
				String ret = chainURLMessageService.chainGenesis();
				// Any missing key here yields a null and then a `NullPointerException` on the next
				// call, which the catch below turns into a retry.
				JSONObject genesisObj = JSONObject.parseObject(ret).getJSONObject("result").getJSONObject("genesis");
				NodeService.chainId = genesisObj.getString("chain_id");
				JSONObject appStateObj = genesisObj.getJSONObject("app_state");

				JSONArray contractsArray = appStateObj.getJSONArray("contracts");
				JSONArray rewardStrategyArray = appStateObj.getJSONArray("rewardStrategy");
				JSONArray validators = genesisObj.getJSONArray("validators");
				int validatorsLength = validators.size();
				Set<RewardAddress> rewardSet = new HashSet<>();
				for (int index=0; index < validatorsLength; index++) {
					JSONObject jsonObject = validators.getJSONObject(index);
					String address = jsonObject.getString("reward_addr");
					// Validators without a reward address are left out of the reward set.
					if (StringValueUtil.isEmpty(address)) {
						continue;
					}
					RewardAddress rewardAddress = RewardAddress.builder().name(jsonObject.getString("name")).reward(address).build();
					rewardSet.add(rewardAddress);
				}
				for (int i = 0; i < rewardStrategyArray.size(); i++) {
					JSONObject rewardStrategy = rewardStrategyArray.getJSONObject(i);
					PoundageDto poundageDto = new PoundageDto();
					// A strategy named "validators" (in any case) is neither cached nor added to
					// the reward set. Validator reward addresses come only from the validators
					// array above.
					if (rewardStrategy.getString("name").equalsIgnoreCase("validators")) {
						continue;
					}
					poundageDto.setName(rewardStrategy.getString("name"));
					String address = rewardStrategy.getString("address");
					if (!StringValueUtil.isEmpty(address)) {
						RewardAddress rewardAddress = RewardAddress.builder().name(rewardStrategy.getString("name")).reward(address).build();
						rewardSet.add(rewardAddress);
					}
					poundageDto.setAddress(rewardStrategy.getString("address"));
					// The percent is turned into a fraction, for example 25 becomes 0.25. Dividing
					// by 100 always terminates, so the scale-less `divide` cannot throw.
					poundageDto.setRewardPercent(new BigDecimal((StringValueUtil.retVal(rewardStrategy.getBigDecimal("rewardPercent").divide(BigDecimal.valueOf(100L)).toString()))));
					// The strategy name is the key, and the value is the JSON of the DTO.
					redisService.recordPoundageMessage(poundageDto.getName(), JSONObject.toJSONString(poundageDto));
				}
				// The reward set is saved only after all strategies are processed. A retry builds
				// the set again from scratch.
				commonService.saveReward(rewardSet);
				for (int i = 0; i < contractsArray.size(); i++) {
					JSONObject contractJson = contractsArray.getJSONObject(i);
					// Contracts already stored under this address are skipped entirely, including
					// their methods, so a rerun adds only new contracts. The cache entry looked up
					// here is written last, so a load that fails part-way repeats the contract.
					Contract contract = contractService.findByAddress(contractJson.getString("address").trim());
					if (ObjectUtils.isEmpty(contract)) {
						String name = contractJson.getString("name").trim();
						Contract contractGenesis = new Contract();
						contractGenesis.setName(name);
						contractGenesis.setAddress(contractJson.getString("address"));
						contractGenesis.setOwner(contractJson.getString("owner"));
						contractGenesis.setVersion(contractJson.getString("version"));

						//修改合约基础表数据
						if (name.equals("token-basic")) {
							String baseicToken = chainURLMessageService.TokenMessage(contractGenesis.getAddress());
							JSONObject _obj = JSONObject.parseObject(baseicToken);
							contractGenesis.setGasPrice(_obj.getBigInteger("gasprice"));
							contractGenesis.setBurnEnabled(_obj.getBoolean("burnEnabled"));
							contractGenesis.setAddSupplyEnabled(_obj.getBoolean("addSupplyEnabled"));
							contractGenesis.setInitSupply(_obj.getBigInteger("totalSupply"));
							contractGenesis.setSymbol(_obj.getString("symbol"));
							contractGenesis.setIsDomain(Contract.CONTRACT_TYPE_ONE);
							Contract contractTemp = contractRepository.findByAddress(contractGenesis.getAddress());
							if (!ObjectUtils.isEmpty(contractTemp)) {
								contractGenesis.setId(contractTemp.getId());
							}
							contractRepository.save(contractGenesis);
						}

						JSONArray methodArray = contractJson.getJSONArray("methods");
						// Each method is passed to both `save` and `saveMethodInfo`.
						for (int k = 0; k < methodArray.size(); k++) {
							Method method = new Method();
							JSONObject methodObj = methodArray.getJSONObject(k);
							method.setMethodId(methodObj.getString("methodId"));
							method.setFunctionName(methodObj.getString("prototype"));
							method.setRemark("");
							method.setGas(methodObj.getBigDecimal("gas"));
							methodService.save(method);
							methodService.saveMethodInfo(method);
						}
						// After the methods are stored, the token contract is saved through the
						// service, and the owner's balance for this token address is recorded.
						if (name.equals("token-basic")) {
							contractService.save(contractGenesis);
							//修改合约账户关系表数据
							commonService.accountBalance(contractGenesis.getOwner(), contractGenesis.getAddress());
						}
					}
				}
			}catch (Exception e) {
				// The chain id is cleared so that a value from a failed attempt is not left set
				// while the load retries.
				NodeService.chainId = null;
				log.info("===请求节点异常：" + baseUrl,e);
				isException = true;
			}

			if (isException) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (isException);
		// Set only here, once the retry loop has exited after a full successful load.
		functionService.setInitSwitch(true);
	}

	private void loadMethodId() throws Exception {
		// An empty property is only logged, and parsing still goes ahead.
		if (StringUtils.isEmpty(bcbMethodId)) {
			log.error("初始化合约方法异常");
		}
		JSONArray methodArray = JSONArray.parseArray(bcbMethodId);
		for (int i = 0 ; i < methodArray.size(); i++) {
			// Each element is serialized back to text and parsed as an object. Its function name,
			// method id and remark are then saved as a method.
			JSONObject methodObj = JSONObject.parseObject(methodArray.get(i).toString());
			Method method = new Method();
			method.setFunctionName(methodObj.getString("functionName"));
			method.setMethodId(methodObj.getString("methodId"));
			method.setRemark(methodObj.getString("remark"));
			methodService.save(method);
		}
	}

}
