package kd.fi.cal.business.calculate;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/** Seeds of the costing tests (src/test/resources/calculate) and the costs they check. */
public final class CalcTestData {

    /**
     * Files are seeded in the given order from src/test/resources/calculate, read as UTF-8.
     */
    public static void seed(String... files) throws Exception {
        for (String f : files) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/calculate/" + f)), "UTF-8"));
        }
    }

    /** "actual cost@unit actual cost" of a cost-record entry, e.g. "60@6" */
    public static String cost(long entryId) {
        // Expects one cost record entry with this id. A null from queryOne makes the next line
        // throw.
        var row = QueryServiceHelper.queryOne("cal_costrecord", "entry.actualcost as c, entry.unitactualcost as u",
                new QFilter("entry.id", "=", entryId).toArray());
        return plain(row.getBigDecimal("c")) + "@" + plain(row.getBigDecimal("u"));
    }

    /**
     * Strips trailing zeros so 6.20 prints as "6.2". toPlainString avoids exponent form, so 60.00
     * gives "60", not "6E+1".
     */
    public static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
