/*
 * Turns one list of write-off bill rows into write-off records in which each row offsets itself,
 * one output array per row. The constructor keeps only the first non-empty list among the four it
 * receives, checked in the order imPos, imNeg, aparPos, aparNeg. create hands those rows to the
 * nested strategy, whose overrides use each row's own current write-off base quantity and pick
 * self-offset relation codes.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.WriteOffBillRow;

/**
 * 单边核销：只有一方单据（或没有可配对的两方）时，每行单据按其本次核销数量、金额自成一条核销记录，核销关系为自身红蓝对冲
 */
public class SingleBillRecordStrategy {

    /**
     * Stays the immutable empty list when all four inputs are empty, so create returns a new empty
     * list without building a strategy.
     */
    private List<WriteOffBillRow> rows = Collections.emptyList();
    private int fcalculatekind;
    private int fcreatetype;

    public SingleBillRecordStrategy(List<WriteOffBillRow> imPos, List<WriteOffBillRow> imNeg, List<WriteOffBillRow> aparPos,
            List<WriteOffBillRow> aparNeg, int fcalculatekind, int fcreatetype) {
        // Only the first non-empty list is used; e.g. with imPos empty and imNeg holding three
        // rows, rows becomes imNeg and both apar lists are ignored even if they have rows.
        for (List<WriteOffBillRow> list : new List[]{imPos, imNeg, aparPos, aparNeg}) {
            if (!list.isEmpty()) {
                rows = list;
                break;
            }
        }
        this.fcalculatekind = fcalculatekind;
        this.fcreatetype = fcreatetype;
    }

    public List<Object[]> create() {
        if (rows.isEmpty()) {
            return new ArrayList<>(0);
        }
        return new SingleStrategy(rows, fcalculatekind, fcreatetype).createSingleRows();
    }

    private static class SingleStrategy extends AbstractRecordStrategy {

        SingleStrategy(List<WriteOffBillRow> rows, int fcalculatekind, int fcreatetype) {
            // The second list is passed empty because a single-sided record has no counterpart
            // rows.
            super(rows, new ArrayList<>(0), fcalculatekind, fcreatetype);
        }

        /**
         * Builds one array of resRowLength per main row, in input order, filled only by
         * setMainBill.
         */
        List<Object[]> createSingleRows() {
            List<Object[]> resRows = new ArrayList<>(mainRows.size());
            for (WriteOffBillRow row : mainRows) {
                Object[] resRow = new Object[resRowLength];
                setMainBill(resRow, row);
                resRows.add(resRow);
            }
            return resRows;
        }

        @Override
        protected BigDecimal calculateAssWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
            return ass.getCurWriteoffBaseqty();
        }

        @Override
        protected BigDecimal calculateMainWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
            return main.getCurWriteoffBaseqty();
        }

        @Override
        protected String getSalVerifyRelation(String imMainBill) {
            // Only ar_revcfmbill gets "arfinself"; any other bill number, including null, gets
            // "salself".
            return "ar_revcfmbill".equals(imMainBill) ? "arfinself" : "salself";
        }

        @Override
        protected String getOSPurVerifyRelation(String imMainBill) {
            return "ominself";
        }

        @Override
        protected String getPurVerifyRelation(String imMainBill) {
            // Likewise ap_finapbill maps to "apfinself" and everything else to "purself"; the
            // outsourced relation is "ominself" for every bill.
            return "ap_finapbill".equals(imMainBill) ? "apfinself" : "purself";
        }
    }
}
