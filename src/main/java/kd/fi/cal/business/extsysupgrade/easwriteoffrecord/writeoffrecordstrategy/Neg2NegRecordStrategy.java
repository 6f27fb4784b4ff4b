/*
 * Supplies a write-off rule in which the main and associated rows of a pair consume the same
 * signed quantity. Its relation codes are fixed per create-type set and ignore the main bill
 * entity.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord.writeoffrecordstrategy;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.cal.business.extsysupgrade.easwriteoffrecord.WriteOffBillRow;

public class Neg2NegRecordStrategy extends AbstractRecordStrategy {

    public Neg2NegRecordStrategy(List<WriteOffBillRow> imPos, List<WriteOffBillRow> aparPos, int fcalculatekind, int fcreatetype) {
        super(imPos, aparPos, fcalculatekind, fcreatetype);
    }

    @Override
    protected BigDecimal calculateAssWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
        // Both portion methods return the same value: the open quantity of whichever side is
        // smaller in absolute size, with ties going to the associated side. For example, main -5
        // and ass -3 both consume -3, leaving main -2 and ass 0.
        if (main.getCurWriteoffBaseqty().abs().compareTo(ass.getCurWriteoffBaseqty().abs()) >= 0)
            return ass.getCurWriteoffBaseqty();
        return main.getCurWriteoffBaseqty();
    }

    @Override
    protected BigDecimal calculateMainWriteOffQty(WriteOffBillRow main, WriteOffBillRow ass) {
        if (main.getCurWriteoffBaseqty().abs().compareTo(ass.getCurWriteoffBaseqty().abs()) >= 0)
            return ass.getCurWriteoffBaseqty();
        return main.getCurWriteoffBaseqty();
    }

    /**
     * The imMainBill argument is unused; each code depends only on which create-type set
     * getVerifyRelation matched.
     */
    @Override
    protected String getSalVerifyRelation(String imMainBill) {
        return "arsalreturn";
    }

    @Override
    protected String getOSPurVerifyRelation(String imMainBill) {
        return "apominreturn";
    }

    @Override
    protected String getPurVerifyRelation(String imMainBill) {
        return "appurreturn";
    }
}
