/*
 * Turns two ordered lists of write-off rows, a main side and an associated side, into 44-slot
 * result arrays. Each array pairs one main bill with one associated bill and records the base
 * quantity and amount written off between them. create walks both lists with two counters and lets
 * a subclass decide how much each side of a pair consumes; once either side is down to its last
 * row, the rest goes to a weighted split. The WriteOffBillRow objects are shared mutable state:
 * their current write-off fields are loaded with a portion, copied into the array, then reset to
 * the remainder.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.EASWriteoffRecordConstant;
import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.WriteOffBillRow;

public abstract class AbstractRecordStrategy {
    /**
     * setMainBill fills indices 6 to 25 and setAssBill fills 26 to 43, so the last slot is 43;
     * indices 0 to 5 are left null by this class.
     */
    public static final int resRowLength = 44;
    List<WriteOffBillRow> mainRows;
    List<WriteOffBillRow> assRows;
    int fcalculatekind;
    int fcreatetype;
    String mainBillEntity;

    public AbstractRecordStrategy(List<WriteOffBillRow> mainRows, List<WriteOffBillRow> assRows, int fcalculatekind, int fcreatetype) {
        this.mainRows = mainRows;
        this.assRows = assRows;
        this.fcalculatekind = fcalculatekind;
        this.fcreatetype = fcreatetype;
        // mainRows must be non-empty or get(0) throws. The first main row's entity alone decides
        // the verify relation for every result row.
        this.mainBillEntity = mainRows.get(0).getEntity();
    }

    /**
     * Returns an empty list when either side is empty, because the loop never runs.
     */
    public List<Object[]> create() {

        List<Object[]> resRows = new ArrayList<>(4);

        int mainSize = mainRows.size();
        int assSize = assRows.size();
        // 计数器
        int i = 0;
        int j = 0;
        // Each pass either emits one paired row or ends with a split. A counter moves on only once
        // its row's open base quantity reaches exactly zero. Example with Pos2NegRecordStrategy,
        // main [3, 5] and ass [-4, -4]: the first pass pairs 3 with -3, leaving main 0 and ass -1,
        // so i moves to 1. Main is then on its last row, and its 5 is split over ass -1 and -4 as
        // 1 and 4.
        while (i < mainSize && j < assSize) {
            WriteOffBillRow mainRow = mainRows.get(i);
            WriteOffBillRow assRow = assRows.get(j);

            // 二中选一 当i == mainSize - 1 说明主表到最后一行了，关联单据有多行要进行分摊
            if (i == mainSize - 1) {
                resRows.addAll(createShareRows(mainRow, assRows, j, false));
                break;
            }
            if (j == assSize - 1) {
                // reverse = true keeps the single associated row in the associated slots and the
                // many main rows in the main slots.
                resRows.addAll(createShareRows(assRow, mainRows, i, true));
                break;
            }

            // 核销
            resRows.add(calculateWriteOffQty(mainRow, assRow));

            if (mainRow.getCurWriteoffBaseqty().compareTo(BigDecimal.ZERO) == 0) {
                i++;
            }
            if (assRow.getCurWriteoffBaseqty().compareTo(BigDecimal.ZERO) == 0) {
                j++;
            }
        }
        return resRows;
    }

    /**
     * 主单和关联单据各取本次核销数量，生成一行核销记录并扣减剩余数量、金额
     */
    protected Object[] calculateWriteOffQty(WriteOffBillRow mainRow, WriteOffBillRow assRow) {
        Object[] resRow = new Object[resRowLength];

        // Both portions are computed before either row changes, because each strategy method reads
        // both rows' current base quantities.
        BigDecimal mainWFBaseqty = calculateMainWriteOffQty(mainRow, assRow);
        BigDecimal assWFBaseqty = calculateAssWriteOffQty(mainRow, assRow);

        //处理主记录
        BigDecimal mainRemainWriteoffBaseqty = mainRow.getCurWriteoffBaseqty();
        BigDecimal mainRemainWriteoffAmount = mainRow.getCurWriteoffAmount();
        // The portion is loaded into the row first so the setter recomputes curWriteoffQty and
        // setMainBill copies this pass's values rather than the remainder.
        mainRow.setCurWriteoffBaseqty(mainWFBaseqty);
        // Amount follows quantity in proportion: 10 remaining base units worth 100.00 with a
        // portion of 4 give 40.00 at the currency precision, leaving 6 units and 60.00. A zero
        // remaining base quantity makes divide throw.
        BigDecimal mainCurWriteoffAmount = mainWFBaseqty.multiply(mainRemainWriteoffAmount).divide(mainRemainWriteoffBaseqty,
                mainRow.getCurrencyAmtprecision(), RoundingMode.HALF_UP);
        mainRow.setCurWriteoffAmount(mainCurWriteoffAmount);
        setMainBill(resRow, mainRow);
        // Restores the row to what is still open, which create compares with zero to decide
        // whether to advance the counter.
        mainRow.setCurWriteoffBaseqty(mainRemainWriteoffBaseqty.subtract(mainWFBaseqty));
        mainRow.setCurWriteoffAmount(mainRemainWriteoffAmount.subtract(mainCurWriteoffAmount));

        //处理关联记录
        BigDecimal assRemainWriteoffBaseqty = assRow.getCurWriteoffBaseqty();
        BigDecimal assRemainWriteoffAmount = assRow.getCurWriteoffAmount();
        assRow.setCurWriteoffBaseqty(assWFBaseqty);
        BigDecimal assCurWriteoffAmount = assWFBaseqty.multiply(assRemainWriteoffAmount).divide(assRemainWriteoffBaseqty,
                assRow.getCurrencyAmtprecision(), RoundingMode.HALF_UP);
        assRow.setCurWriteoffAmount(assCurWriteoffAmount);
        setAssBill(resRow, assRow);
        assRow.setCurWriteoffBaseqty(assRemainWriteoffBaseqty.subtract(assWFBaseqty));
        assRow.setCurWriteoffAmount(assRemainWriteoffAmount.subtract(assCurWriteoffAmount));

        return resRow;
    }

    /**
     * 计算关联表记录此次核销数量
     */
    protected abstract BigDecimal calculateAssWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass);

    /**
     * 计算主表记录此次核销数量
     */
    protected abstract BigDecimal calculateMainWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass);


    /**
     * 当一方剩余一行而另一方有多行数据的情况
     * 将只剩一行一方的数量、金额按多行一方的权重进行分摊
     *
     * @param singleRow  一方只剩一行
     * @param mulRows    另一方多行
     * @param startIndex 多行的起始计数器
     * @param reverse    分摊时，在resRow主单和关联单据的位置互换
     */
    private List<Object[]> createShareRows(WriteOffBillRow singleRow, List<WriteOffBillRow> mulRows, int startIndex, boolean reverse) {
        // Signed total of the open base quantities of the multi rows from startIndex on. A zero
        // total makes the non-last divisions throw.
        BigDecimal sumWeight = BigDecimal.ZERO;//权重总和

        List<Object[]> resRows = new ArrayList<>(4);
        //先往resRow里面写一些相同数据
        for (int i = startIndex; i < mulRows.size(); i++) {
            WriteOffBillRow writeOffBillRow = mulRows.get(i);
            BigDecimal curBaseqty = writeOffBillRow.getCurWriteoffBaseqty();
            sumWeight = sumWeight.add(curBaseqty);//用于计算权重分配
            Object[] resRow = new Object[resRowLength];
            resRows.add(resRow);

            if (reverse) {
                setMainBill(resRow, writeOffBillRow);
            } else {
                setAssBill(resRow, writeOffBillRow);
            }

        }


        //用于计算核销数量、金额这些要分摊的字段值
        BigDecimal writeoffBaseqty = singleRow.getCurWriteoffBaseqty();
        BigDecimal writeoffAmount = singleRow.getCurWriteoffAmount();
        BigDecimal remainWriteoffBaseqty = singleRow.getCurWriteoffBaseqty();
        BigDecimal remainWriteoffAmount = singleRow.getCurWriteoffAmount();

        for (int i = startIndex; i < mulRows.size(); i++) {
            WriteOffBillRow writeOffBillRow = mulRows.get(i);

            //开始按照权重分配
            BigDecimal curWeight = writeOffBillRow.getCurWriteoffBaseqty();
            //如果是最后一行，不需要通过权重分摊来计算
            if (i == mulRows.size() - 1) {
                singleRow.setCurWriteoffBaseqty(remainWriteoffBaseqty);
                singleRow.setCurWriteoffAmount(remainWriteoffAmount);
            }
            // 非最后一行按权重分摊
            else {
                //本次核销基本数量，按权重分摊
                BigDecimal curWriteOffBaseqty = curWeight.multiply(writeoffBaseqty).divide(sumWeight,
                        singleRow.getBaseunitprecision(), RoundingMode.HALF_UP);
                singleRow.setCurWriteoffBaseqty(curWriteOffBaseqty);
                remainWriteoffBaseqty = remainWriteoffBaseqty.subtract(curWriteOffBaseqty);

                //本次核销金额,按权重分摊
                BigDecimal curWriteOffAmount = curWeight.multiply(writeoffAmount).divide(sumWeight,
                        singleRow.getCurrencyAmtprecision(), RoundingMode.HALF_UP);
                singleRow.setCurWriteoffAmount(curWriteOffAmount);
                remainWriteoffAmount = remainWriteoffAmount.subtract(curWriteOffAmount);
            }

            // Result rows were added in multi-row order, so offset i - startIndex finds the array
            // for multi row i.
            Object[] resRow = resRows.get(i - startIndex);

            // singleRow is overwritten on each iteration and ends holding the last portion, not a
            // zero remainder.
            if (reverse) {
                setAssBill(resRow, singleRow);
            } else {
                setMainBill(resRow, singleRow);
            }
        }

        return resRows;
    }

    /**
     * 设置关联单据
     */
    protected void setAssBill(Object[] resRow, WriteOffBillRow writeOffBillRow) {
        // Writes 18 consecutive slots, 26 to 43, in a column order that differs from
        // setMainBill's; whatever reads the array depends on these positions.
        int index = 26;
        resRow[index++] = writeOffBillRow.getEntity();
        resRow[index++] = writeOffBillRow.getBillno();
        resRow[index++] = writeOffBillRow.getFBILLDATE();
        resRow[index++] = writeOffBillRow.getAsstacttype();
        resRow[index++] = writeOffBillRow.getAsstact();
        resRow[index++] = writeOffBillRow.getCurrency();
        resRow[index++] = writeOffBillRow.getMaterial();
        resRow[index++] = writeOffBillRow.getUnit();
        resRow[index++] = writeOffBillRow.getBaseunit();
        resRow[index++] = writeOffBillRow.getQty();
        resRow[index++] = writeOffBillRow.getBaseqty();
        resRow[index++] = writeOffBillRow.getPayableamount();
        //本次核销数量、基本数量、金额
        resRow[index++] = writeOffBillRow.getCurWriteoffQty();
        resRow[index++] = writeOffBillRow.getCurWriteoffBaseqty();
        resRow[index++] = writeOffBillRow.getCurWriteoffAmount();
        resRow[index++] = writeOffBillRow.getExchangerate();
        resRow[index++] = writeOffBillRow.getBillid();
        resRow[index++] = writeOffBillRow.getBillentryid();
    }

    /**
     * 设置主单据
     */
    protected void setMainBill(Object[] resRow, WriteOffBillRow writeOffBillRow) {
        // Slots 6 and 7 carry the verify relation and record entity, recomputed on every call from
        // fcreatetype, fcalculatekind and the first main row's entity.
        resRow[6] = getVerifyRelation();
        resRow[7] = getVerifyRecordEntity();

        int index = 8;
        resRow[index++] = writeOffBillRow.getBillno();
        resRow[index++] = writeOffBillRow.getEntity();
        resRow[index++] = writeOffBillRow.getFBILLDATE();
        resRow[index++] = writeOffBillRow.getMaterial();
        resRow[index++] = writeOffBillRow.getUnit();
        resRow[index++] = writeOffBillRow.getBaseunit();
        resRow[index++] = writeOffBillRow.getQty();
        resRow[index++] = writeOffBillRow.getBaseqty();
        //本次核销数量、基本数量
        resRow[index++] = writeOffBillRow.getCurWriteoffQty();
        resRow[index++] = writeOffBillRow.getCurWriteoffBaseqty();

        resRow[index++] = writeOffBillRow.getAsstacttype();
        resRow[index++] = writeOffBillRow.getAsstact();
        resRow[index++] = writeOffBillRow.getCurrency();
        resRow[index++] = writeOffBillRow.getPayableamount();
        resRow[index++] = writeOffBillRow.getCurWriteoffAmount();
        resRow[index++] = writeOffBillRow.getBillid();
        resRow[index++] = writeOffBillRow.getBillentryid();
        resRow[index++] = writeOffBillRow.getExchangerate();
    }

    /**
     * Returns null when the calculation kind and create type match neither the purchase sets under
     * kind 0 nor the sales set under kind 1.
     */
    protected String getVerifyRecordEntity() {
        String verifyRecordEntity = null;
        //采购
        if (fcalculatekind == 0 &&
                (EASWriteoffRecordConstant.PURWRITEOFF_CREATETYPE.contains(fcreatetype)
                        || EASWriteoffRecordConstant.OSPURWRITEOFF_CREATETYPE.contains(fcreatetype)

                )
        ) {
            verifyRecordEntity = "cal_purwfrecord";
            // 销售
        } else if (fcalculatekind == 1 && EASWriteoffRecordConstant.SALWRITEOFF_CREATETYPE.contains(fcreatetype)
        ) {
            verifyRecordEntity = "cal_salwfrecord";
        }
        return verifyRecordEntity;
    }

    /**
     * fverifyrelation
     */
    protected String getVerifyRelation() {
        String verifyrelation = null;
        // Sets are checked in the order purchase, outsourced purchase, then sales, so a create
        // type in more than one set takes the first match; a create type in none gives null.
        if (EASWriteoffRecordConstant.PURWRITEOFF_CREATETYPE.contains(fcreatetype)) {
            verifyrelation = getPurVerifyRelation(mainBillEntity);
        } else if (EASWriteoffRecordConstant.OSPURWRITEOFF_CREATETYPE.contains(fcreatetype)) {
            verifyrelation = getOSPurVerifyRelation(mainBillEntity);
        } else if (EASWriteoffRecordConstant.SALWRITEOFF_CREATETYPE.contains(fcreatetype)) {
            verifyrelation = getSalVerifyRelation(mainBillEntity);
        }

        return verifyrelation;
    }

    /**
     * 销售核销规则数据字典
     *
     * @param imMainBill 主单据实体标识
     */
    protected abstract String getSalVerifyRelation(String imMainBill);

    /**
     * 委外核销规则数据字典
     *
     * @param imMainBill 主单据实体标识
     */
    protected abstract String getOSPurVerifyRelation(String imMainBill);

    /**
     * 采购核销规则数据字典
     *
     * @param imMainBill 主单据实体标识
     */
    protected abstract String getPurVerifyRelation(String imMainBill);
}
