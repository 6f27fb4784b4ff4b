/*
 * Turns one group of rows into write-off record rows. Each row is wrapped as a WriteOffBillRow and
 * placed in one of four lists: imPos, imNeg, aparPos or aparNeg. The lists are sorted by current
 * write-off base quantity. The first pair of lists that are both non-empty picks the strategy that
 * builds the output arrays. The group's header values are then stamped into the first six slots of
 * every array before it is collected. getResultRowMeta declares the positional layout those arrays
 * must follow, so strategy slot order and field order have to change together.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy.Neg2NegRecordStrategy;
import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy.Pos2NegRecordStrategy;
import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy.Pos2PosRecordStrategy;
import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy.SingleBillRecordStrategy;
import kd.fi.cal.common.util.DateUtils;

/**
 * Reduce-group function: the grouping key is set by whoever applies it, and reduce receives every
 * row of one group through the iterator.
 */
public class EASWriteoffRecordCreateFunction extends ReduceGroupFunctionWithCollector {

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // 商品流水-入库
        List<WriteOffBillRow> imPosList = new ArrayList<>();
        List<WriteOffBillRow> imNegList = new ArrayList<>();
        List<WriteOffBillRow> aparPosList = new ArrayList<>();
        List<WriteOffBillRow> aparNegList = new ArrayList<>();

        // These defaults survive only when the group is empty. Otherwise every row overwrites
        // them, so the header values stamped on output come from the last row read.
        Long FCOMPANYORGUNITID = 0L;
        int FCALCULATEKIND = 0;
        int FCREATETYPE = 0;
        int FWRITEOFFYEAR = 0;
        int FWRITEOFFPERIOD = 0;
        Date FWRITEOFFDATE = null;//核销日期
        Long FCREATORID = 0L;
        String EASFID = "";
        while (iterator.hasNext()) {
            Row row = iterator.next();
            EASFID = row.getString("FID");
            FCOMPANYORGUNITID = row.getLong("FCOMPANYORGUNITID");
            FCALCULATEKIND = row.getInteger("FCALCULATEKIND");
            FCREATETYPE = row.getInteger("FCREATETYPE");
            FCREATORID = row.getLong("FCREATORID");
            FWRITEOFFDATE = row.getDate("FWRITEOFFDATE");
            FWRITEOFFYEAR = row.getInteger("FWRITEOFFYEAR");
            FWRITEOFFPERIOD = row.getInteger("FWRITEOFFPERIOD");

            //分录FID为空，不生成核销记录
            Long billentryid = row.getLong("billentryid");
            // A null entry id ends the whole reduce, not just this row. Rows already bucketed are
            // dropped and nothing is collected for the group.
            if (billentryid == null) {
                return;
            }

            WriteOffBillRow writeOffBillRow = new WriteOffBillRow(row);
            // The checks run in order and the first match wins. A row that matches none of the
            // four is silently left out.
            if (writeOffBillRow.isImPos()) {
                imPosList.add(writeOffBillRow);
            } else if (writeOffBillRow.isImNeg()) {
                imNegList.add(writeOffBillRow);
            } else if (writeOffBillRow.isAparPos()) {
                aparPosList.add(writeOffBillRow);
            } else if (writeOffBillRow.isAparNeg()) {
                aparNegList.add(writeOffBillRow);
            }
        }

        // Positive lists sort ascending and negative lists descending. For example, [5,2,8]
        // becomes [2,5,8], and if a negative list holds negative values, [-5,-1,-3] becomes
        // [-1,-3,-5].
        imPosList.sort(Comparator.comparing(WriteOffBillRow::getCurWriteoffBaseqty)); //基本数量升序
        imNegList.sort(Comparator.comparing(WriteOffBillRow::getCurWriteoffBaseqty).reversed());
        aparPosList.sort(Comparator.comparing(WriteOffBillRow::getCurWriteoffBaseqty));
        aparNegList.sort(Comparator.comparing(WriteOffBillRow::getCurWriteoffBaseqty).reversed());

        // Built from the last row's year and period, then written to slot 5 of every output array.
        Date writeoffPeriodEndDay = DateUtils.getMonthEndDayByYearMonth(FWRITEOFFYEAR, FWRITEOFFPERIOD);
        List<Object[]> resRows = null;
        // Only the first branch whose two lists are both non-empty runs. If imPos, aparPos and
        // imNeg all have rows, only Pos2Pos runs, and the imNeg rows are not passed to any
        // strategy.
        if (imPosList.size() > 0 && aparPosList.size() > 0) { //存货正，应付正
            Pos2PosRecordStrategy strategy = new Pos2PosRecordStrategy(imPosList, aparPosList, FCALCULATEKIND, FCREATETYPE);
            resRows = strategy.create();
        } else if (imPosList.size() > 0 && imNegList.size() > 0) { //存货正，存货负
            Pos2NegRecordStrategy strategy = new Pos2NegRecordStrategy(imPosList, imNegList, FCALCULATEKIND, FCREATETYPE);
            resRows = strategy.create();
        } else if (imNegList.size() > 0 && aparNegList.size() > 0) { //存货负，应付负
            Neg2NegRecordStrategy strategy = new Neg2NegRecordStrategy(imNegList, aparNegList, FCALCULATEKIND, FCREATETYPE);
            resRows = strategy.create();
        } else if (aparPosList.size() > 0 && aparNegList.size() > 0) { //应付正，应付负
            // The same Pos2Neg strategy serves the aparPos/aparNeg pair; it only sees the two
            // lists it is given.
            Pos2NegRecordStrategy strategy = new Pos2NegRecordStrategy(aparPosList, aparNegList, FCALCULATEKIND, FCREATETYPE);
            resRows = strategy.create();
        } else {
            //单边匹配
            SingleBillRecordStrategy strategy = new SingleBillRecordStrategy(imPosList, imNegList, aparPosList, aparNegList, FCALCULATEKIND, FCREATETYPE);
            resRows = strategy.create();
        }
        // A strategy may hand back null, in which case the group yields no output.
        if (resRows != null) {
            for (Object[] objects : resRows) {
                // Slots 0 to 5 line up with the first six fields of getResultRowMeta, from
                // wfnumber through writeoffperiodendday. The strategies' arrays must leave these
                // slots free for this step, and wfnumber receives the EAS FID.
                objects[0] = EASFID;
                objects[1] = FCOMPANYORGUNITID;
                objects[2] = FCREATORID;
                objects[3] = FWRITEOFFDATE;
                objects[4] = "extsys";
                objects[5] = writeoffPeriodEndDay;
                collector.collect(objects);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Fields are matched by position: index i of each collected Object[] fills field i.
        // Inserting or reordering a field shifts every slot the strategies write.
        return new RowMeta(new Field[]{
                new Field("wfnumber", DataType.StringType),//核销单号
                new Field("org", DataType.LongType),//库存组织 （核算组织）
                new Field("creator", DataType.LongType),//创建人
                new Field("verifydate", DataType.DateType),//核销时间
                new Field("verifytype", DataType.StringType),//核销类型（外部）

                new Field("writeoffperiodendday", DataType.DateType),

                new Field("verifyrelation", DataType.StringType),//核销关系
                new Field("verifyRecordEntity", DataType.StringType),//核销记录实体(动态)

                new Field("billno", DataType.StringType),//源头单据编号
                new Field("billtype", DataType.StringType),//源头单据类型(外部)
                new Field("billdate", DataType.DateType),//源头单据日期
                new Field("material", DataType.LongType),//物料
                new Field("measureunit", DataType.LongType),//数量单位
                new Field("baseunit", DataType.LongType),//基本单位
                new Field("qty", DataType.BigDecimalType),//数量
                new Field("baseqty", DataType.BigDecimalType),//基本数量
                new Field("verifyqty", DataType.BigDecimalType),//核销数量
                new Field("verifybaseqty", DataType.BigDecimalType),//核销基本数量
                new Field("asstacttype", DataType.StringType),//源头单据辅助资料类型
                new Field("asstact", DataType.LongType),//源头单据辅助资料
                new Field("currency", DataType.LongType),//币别
                new Field("payableamount", DataType.BigDecimalType),//源头单据金额
                new Field("verifyamount", DataType.BigDecimalType),//核销金额
                new Field("billid", DataType.LongType),//源头单据gdid
                new Field("billentryid", DataType.LongType),//源头单据分录GDID
                new Field("exchangerate", DataType.BigDecimalType),//汇率

                new Field("e_billtype", DataType.StringType),//源头单据类型(外部)-eas
                new Field("e_billno", DataType.StringType),//源头单据编号 - eas
                new Field("e_billdate", DataType.DateType),//源头单据日期-eas
                new Field("e_asstacttype", DataType.StringType),//源头单据辅助资料类型-eas
                new Field("e_asstact", DataType.StringType),//源头单据辅助资料-eas
                new Field("e_currency", DataType.LongType),//币别-eas
                new Field("e_material", DataType.LongType),//物料-eas
                new Field("e_measureunit", DataType.LongType),//数量单位-eas
                new Field("e_baseunit", DataType.LongType),//基本单位-eas
                new Field("e_qty", DataType.BigDecimalType),//数量-eas
                new Field("e_baseqty", DataType.BigDecimalType),//基本数量-eas
                new Field("e_payableamount", DataType.BigDecimalType),//源头单据金额-eas
                new Field("e_verifyqty", DataType.BigDecimalType),//核销数量-eas
                new Field("e_verifybaseqty", DataType.BigDecimalType),//核销基本数量-eas
                new Field("e_verifyamount", DataType.BigDecimalType),//核销金额-eas
                new Field("e_exchangerate", DataType.BigDecimalType),//汇率-eas
                new Field("e_billid", DataType.LongType),//源头单据gdid-eas
                new Field("e_billentryid", DataType.LongType),//源头单据分录GDID-eas
        });
    }
}
