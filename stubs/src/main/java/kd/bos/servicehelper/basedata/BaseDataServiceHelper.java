/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates from the data (entity bd_exrate_tree: exchange-rate table, source currency,
 * target currency, direct rate (1 source = rate target), indirect rate (1 target = rate source),
 * quote type "1" when the pair is quoted indirectly, effective and expiry dates). A pair with no row
 * is looked up the other way round, with the rates turned over.
 */
public class BaseDataServiceHelper {

    /** Whether the pair is quoted indirectly (the amount is divided by the rate) on the date. */
    public static boolean getRateConversionConfig(long srcCurrencyId, long destCurrencyId, Date date) {
        DynamicObject row = find(0L, srcCurrencyId, destCurrencyId, date);
        if (row != null) {
            return "1".equals(row.getString("quotetype"));
        }
        row = find(0L, destCurrencyId, srcCurrencyId, date);
        return row != null && !"1".equals(row.getString("quotetype"));
    }

    /** The rate of the pair in the table on the date, direct or indirect; null when there is none. */
    public static BigDecimal getExchangeRateByQuoteType(long srcCurrencyId, long destCurrencyId, long exRateTableId,
            Date date, boolean indirect) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject row = find(exRateTableId, srcCurrencyId, destCurrencyId, date);
        if (row != null) {
            return rate(row, indirect);
        }
        row = find(exRateTableId, destCurrencyId, srcCurrencyId, date);
        return row == null ? null : rate(row, !indirect);
    }

    /** "quoteType": whether the pair is quoted indirectly; "exchangeRate": the rate for that quote type. */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long destCurrencyId, long exRateTableId,
            Date date) {
        boolean indirect = getRateConversionConfig(srcCurrencyId, destCurrencyId, date);
        Map<String, Object> map = new HashMap<>(2);
        map.put("quoteType", indirect);
        map.put("exchangeRate", getExchangeRateByQuoteType(srcCurrencyId, destCurrencyId, exRateTableId, date, indirect));
        return map;
    }

    private static BigDecimal rate(DynamicObject row, boolean indirect) {
        BigDecimal direct = row.getBigDecimal("excval");
        BigDecimal reverse = row.getBigDecimal("indirectexcval");
        if (indirect) {
            return reverse != null && reverse.signum() != 0 ? reverse
                    : direct == null || direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
        }
        return direct != null && direct.signum() != 0 ? direct
                : reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject find(long tableId, long src, long dest, Date date) {
        QFilter filter = new QFilter("orgcur", "=", src).and(new QFilter("cur", "=", dest));
        if (tableId != 0L) {
            filter.and(new QFilter("exratetable", "=", tableId));
        }
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date)).and(new QFilter("expirydate", ">=", date));
        }
        DynamicObject best = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree",
                "exratetable,orgcur,cur,excval,indirectexcval,quotetype,effectdate", filter.toArray(), "effectdate desc")) {
            best = row;
            break;
        }
        return best;
    }
}
