/*
 * Supplies a write-off rule for a main side with positive open quantities against an associated
 * side with negative ones. The portions are opposite in sign, and sales and purchase relation
 * codes are chosen by the main bill entity.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.WriteOffBillRow;

public class Pos2NegRecordStrategy extends AbstractRecordStrategy {

    public Pos2NegRecordStrategy(List<WriteOffBillRow> imPos, List<WriteOffBillRow> aparPos, int fcalculatekind, int fcreatetype) {
        super(imPos, aparPos, fcalculatekind, fcreatetype);
    }

    @Override
    protected BigDecimal calculateAssWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
        // The side with the smaller magnitude is used up. With main 5 and ass -3, 5 >= 3, so ass
        // gives -3 and main gives 3, leaving main 2 and ass 0. With main 2 and ass -3, main gives
        // 2 and ass gives -2.
        if (main.getCurWriteoffBaseqty().compareTo(ass.getCurWriteoffBaseqty().negate()) >= 0)
            return ass.getCurWriteoffBaseqty();
        return main.getCurWriteoffBaseqty().negate();
    }

    @Override
    protected BigDecimal calculateMainWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
        // Mirrors calculateAssWriteOffQty with the sign flipped, so the two portions always cancel
        // and a tie empties both sides at once.
        if (main.getCurWriteoffBaseqty().compareTo(ass.getCurWriteoffBaseqty().negate()) >= 0)
            return ass.getCurWriteoffBaseqty().negate();
        return main.getCurWriteoffBaseqty();
    }

    @Override
    protected String getSalVerifyRelation(String imMainBill) {
        // Only the two entities tested here get a code and any other main bill entity returns
        // null; getPurVerifyRelation follows the same pattern.
        if("im_saloutbill".equals(imMainBill))
            return "salself";
        else if("ar_revcfmbill".equals(imMainBill))
            return "arfinself";
        return null;
    }

    @Override
    protected String getOSPurVerifyRelation(String imMainBill) {
        return "ominself";
    }

    @Override
    protected String getPurVerifyRelation(String imMainBill) {
        if("im_purinbill".equals(imMainBill))
            return "purself";
        else if("ap_finapbill".equals(imMainBill))
            return  "apfinself";
        return null;
    }
}
