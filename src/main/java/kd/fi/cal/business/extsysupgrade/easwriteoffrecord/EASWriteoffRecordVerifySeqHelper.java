/*
 * Assigns verify sequence numbers per org. Records that share billid, first entry e_billid and
 * wfnumber get the same number. New numbers are drawn from the code rule service in batches that
 * grow per org and are cached until used up. All state lives in instance maps, so reuse and
 * batching apply only within one helper instance.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class EASWriteoffRecordVerifySeqHelper {
    private static final Log logger = LogFactory.getLog(EASWriteoffRecordVerifySeqHelper.class);
    /**
     * Last batch size requested per org. It starts at 2, doubles on each refill and is capped at
     * 500.
     */
    private Map<Long, Integer> org2BatchSizeMap = new HashMap<>(4);
    /**
     * Per org, maps the key "billid#e_billid#wfnumber" to the sequence already handed out for it.
     */
    private Map<Long, Map<String, Integer>> org2MidAid2SeqMap = new HashMap<>(4);
    /**
     * Unused fetched numbers per org, kept in reverse issue order so taking from the tail returns
     * them in order.
     */
    private Map<Long, List<Integer>> org2ToBeUsedSeqsMap = new HashMap<>(4);
    private String verifyRecordEntity = "";

    public EASWriteoffRecordVerifySeqHelper(String entity) {
        this.verifyRecordEntity = entity;
    }

    //同一组织下，主单据id+辅单据id+核销单号共用一个序号
    void setVerifySeq(DynamicObject verifyRecord) {
        Long orgid = verifyRecord.getLong("org");
        Long mainBillid = verifyRecord.getLong("billid");

        DynamicObjectCollection entry = verifyRecord.getDynamicObjectCollection("entry");
        // A record without entries uses 0, so its key looks like "100#0#W1".
        Long assBillid = 0L;//无分录时为0
        if (entry != null && entry.size() > 0) {
            assBillid = entry.iterator().next().getLong("e_billid");
        }
        Map<String, Integer> midAid2SeqMap = org2MidAid2SeqMap.get(orgid);
        if (midAid2SeqMap == null) {
            midAid2SeqMap = new HashMap<>(4);
            org2MidAid2SeqMap.put(orgid, midAid2SeqMap);
        }
        String wfnumber = verifyRecord.getString("wfnumber");
        String midAidKey = mainBillid + "#" + assBillid + "#" + wfnumber;
        Integer seq = midAid2SeqMap.get(midAidKey);
        if (seq == null) {
            seq = getSeq(orgid, verifyRecord);
            midAid2SeqMap.put(midAidKey, seq);
            logger.info("EASWriteoffRecordVerifySeqHelper.setVerifySeq:org{},seq{}", orgid, seq);
        }
        // Records with a repeated key get the stored number without a new one being drawn.
        verifyRecord.set("verifyseq", seq);
    }


    /** 当前序号使用完毕， 使用新的序号 优化点：批量获取
     */
    private Integer getSeq(Long orgid, DynamicObject verifyRecord) {
        List<Integer> seqs = org2ToBeUsedSeqsMap.get(orgid);
        // A fresh list is only stored in the map after the refill below fills it.
        if (seqs == null) {
            seqs = new ArrayList<>(10);
        }
        if (seqs.isEmpty()) {
            Integer batchSize = org2BatchSizeMap.get(orgid);
            if (batchSize == null) {
                //第一次取
                batchSize = 2;
            } else {
                // Successive refills request 2, 4, 8, ..., 256, and then 500 because 512 exceeds
                // the cap.
                batchSize *= 2;
                if (batchSize >= 500) {
                    batchSize = 500;
                }
            }
            org2BatchSizeMap.put(orgid, batchSize);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(this.verifyRecordEntity);
            record.set("org", verifyRecord.get("org"));
            long startTime = System.currentTimeMillis();
            // Each returned number must parse as an Integer, otherwise Integer.valueOf throws
            // NumberFormatException.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(this.verifyRecordEntity, record, orgid.toString(), batchSize);
            // Filled in reverse: a batch of "7","8" is stored as [8,7], so the tail removal below
            // yields 7 first, then 8.
            for (int i = batchNumber.length - 1; i >= 0; i--) {
                String billno = batchNumber[i];
                seqs.add(Integer.valueOf(billno));
            }
            org2ToBeUsedSeqsMap.put(orgid, seqs);
            logger.info("EASWriteoffRecordVerifySeqHelper.CodeRuleServiceHelper.getBatchNumber:org{},batchsize{},seqs{},cost{}s", orgid, batchSize, seqs, (System.currentTimeMillis() - startTime) / 1000);

        }
        int tailIndex = seqs.size() - 1;
        // Removing by index from the end leaves the remaining numbers in place for later calls.
        Integer seq = seqs.remove(tailIndex);
        return seq;
    }

}
