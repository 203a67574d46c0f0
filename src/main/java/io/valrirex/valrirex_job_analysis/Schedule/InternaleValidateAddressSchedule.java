/*
 * Every ten minutes, resolves up to 100 internal transactions whose toAddress still equals the
 * fixed string in the query, newest block first, by looking up the block at each one's height and
 * taking its reward address. If a record with the same parent transaction hash and that reward
 * address already exists, the unresolved record is deleted. Otherwise it is saved with the reward
 * address filled in.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Component
public class InternaleValidateAddressSchedule {

    private static final Logger log = LoggerFactory.getLogger(InternaleValidateAddressSchedule.class);


    @Autowired
    BlockInfoRepository blockInfoRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Scheduled(fixedDelay = 1000 * 60 * 10)
    public void internaleValidateAddress() {
        List<InternalTransaction> internalTransactions = internalTransactionRepository.findByToAddress("validateAddress", PageRequest.of(0, 100, new Sort(Sort.Direction.DESC, "block"))).getContent();
        if (!CollectionUtils.isEmpty(internalTransactions)) {
            for (InternalTransaction internalTransaction : internalTransactions) {
                try {
                    BlockInfo blockInfo = blockInfoRepository.findByHeight(internalTransaction.getBlock());
                    // When no block is stored at that height the record is left as it is and comes
                    // back in a later run.
                    if (!ObjectUtils.isEmpty(blockInfo)) {
                        internalTransaction.setToAddress(blockInfo.getRewardAddr());
                        // Defaults a missing num to 0 before the record can be saved.
                        if (internalTransaction.getNum() == null) {
                            internalTransaction.setNum(0);
                        }
                        // The lookup uses the block's reward address, so it finds a record already
                        // resolved for the same parent hash; deleting the current one then avoids
                        // a second entry.
                        InternalTransaction internalTransactionExsit = internalTransactionRepository.findByParentTxHashAndToAddress(internalTransaction.getParentTxHash(), blockInfo.getRewardAddr());
                        if (!ObjectUtils.isEmpty(internalTransactionExsit)) {
                            internalTransactionRepository.deleteById(internalTransaction.getId());
                        }else{
                            internalTransactionRepository.save(internalTransaction);
                        }
                    }
                } catch (Exception e) {
                    // Failures are per record: the error is logged and the remaining records are
                    // still processed.
                    log.error("手续费收益地址校验失败", e);
                }
            }
        }
    }
}
