/*
 * Splits a total standard-currency amount and a total input-tax amount across a set of bills, in
 * proportion to each bill's value in one chosen field of the cost record entry. The constructor
 * records each bill's divide value, converting it to standard currency first when that field is an
 * amount. Later calls compute each bill's share lazily and cache it. They keep running sums so
 * that the last bill shared takes the remainder instead of a rounded share. The share is available
 * in standard currency or converted back to a given source currency.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class AmtShareModel {
    private static Log log = LogFactory.getLog(AmtShareModel.class);
    private BigDecimal totalstandardamt;
    private BigDecimal totalstandardtaxamt;
    /**
     * Null means the sum of divide values has not been computed yet; getTotalValue fills it on
     * first use.
     */
    private BigDecimal totalvalue = null;
    private String dividestandard;
    private IDataEntityProperty property;
    private Map<Object, BigDecimal> valuemap;
    private Map<Object, BigDecimal> sharedstandardamtmap;
    private Map<Object, BigDecimal> sharedsourceamtmap;
    private Map<Object, BigDecimal> sharedstandardtaxamtmap;
    private Map<Object, BigDecimal> sharedsourcetaxamtmap;
    /**
     * Set when the first bill is added, so it stays null when the bill collection is empty.
     */
    private Boolean isamtstandard = null;
    private String billcurrencyfield = null;
    /**
     * Counts bills whose tax share has been computed; only getSharedStandardTaxAmt advances it,
     * and both share methods compare it to count to detect the last bill.
     */
    private int sharedcount = 0;
    /**
     * Running total of standard amounts handed out so far, subtracted from the total to give the
     * last bill its remainder.
     */
    private BigDecimal sharedstandardamt = BigDecimal.ZERO;
    private BigDecimal sharedstandardtaxamt = BigDecimal.ZERO;
    /**
     * Taken from the collection size; a bill repeated by primary key still counts here.
     */
    private int count = 0;
    private IStandardAmtExchange exchange;
    private Date bizdate;
    private Boolean isInterCostAmt = Boolean.FALSE;

    public AmtShareModel(AmtShareParams params) {
        this.dividestandard = params.getDividestandard();
        valuemap = new HashMap<>(); // 被分摊单对应的分摊标准金额
        sharedstandardamtmap = new HashMap<>(); // 被分摊单对应的分摊后本位币金额
        sharedsourceamtmap = new HashMap<>(); // 分摊后原币金额
        //==================计算进项税额===========================
        sharedstandardtaxamtmap = new HashMap<>(); // 被分摊单对应的分摊后本位币进项税额金额
        sharedsourcetaxamtmap = new HashMap<>(); // 被分摊单对应的分摊后原币进项税额金额
        //=======================================================
        Collection<DynamicObject> sharebills = params.getSharebills();
        this.count = sharebills.size();
        this.exchange = params.getExchange();
        this.bizdate = params.getBizdate();
        for(DynamicObject sharebill : sharebills){
            addDividedBill(sharebill); // 记录被分摊单的分摊标准值
        }
        this.isInterCostAmt = params.getIsInterCostAmt();
        this.totalstandardamt = (params.getTotalstandardamt());
        //==================计算进项税额：最后一个被分摊单取剩余金额===========================
        this.totalstandardtaxamt = (params.getTotalstandardtaxamt());
        //=======================================================
    }

    /**
     * 根据共享金额表存储的分摊标准获取总分摊标准
     * @return 总分摊标准值
     */
    private BigDecimal getTotalValue(){
        // The sum is computed once, but the zero check below runs on every call.
        if(totalvalue==null){
            totalvalue=BigDecimal.ZERO;
            Iterator<BigDecimal> itor = valuemap.values().iterator();
            BigDecimal value;
            while(itor.hasNext()){
                value = itor.next();
                totalvalue = totalvalue.add(value);
            }
        }
        // A zero sum would make the proportional division fail, so it is rejected with a message
        // naming the field's display name.
        if(totalvalue.compareTo(BigDecimal.ZERO)==0){
            String msg = String.format(ResManager.loadKDString("分摊标准“%1$s”之和为0无法进行分摊。","AmtShareModel_3",
                    "fi-cal-business"), property.getDisplayName().getLocaleValue());
            throw new KDBizException(msg);
        }
        return totalvalue;
    }

    /**
     * 添加被分摊单，记录被分摊单的分摊标准值
     * @param bill 被分摊单
     */
    private void addDividedBill(DynamicObject bill){
        //初始化此次共享金额参数
        if(this.isamtstandard==null){
            // The field is resolved only for the first bill, against the entry entity of the cost
            // record metadata, and the result is reused for all later bills.
            MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
            property = type.getAllEntities().get("entry").getProperties().get(this.dividestandard);//分摊标准属性
            this.isamtstandard = property instanceof AmountProp;
            if(this.isamtstandard){
                AmountProp amtprop = (AmountProp)property;
                this.billcurrencyfield = amtprop.getControlPropName();
                // An amount field must name a currency field, since its values are converted to
                // standard currency below.
                if(StringUtils.isEmpty(this.billcurrencyfield)){
                    throw new KDBizException(ResManager.loadKDString("分摊标准为金额字段且没有绑定对应币种，无法进行金额换算。", "AmtShareModel_2",
                            "fi-cal-business"));
                }
            }
        }
        BigDecimal dividevalue = null;
        Object divideValueObj = bill.get(this.dividestandard);
        // Integer and long values are widened to BigDecimal; any other type is cast directly.
        if(divideValueObj instanceof Long){
            dividevalue = BigDecimal.valueOf((Long)divideValueObj);
        }else if(divideValueObj instanceof Integer){
            dividevalue = BigDecimal.valueOf((Integer)divideValueObj);
        }else {
            dividevalue = (BigDecimal)divideValueObj;
        }
        // 如果是负数则取绝对值
        dividevalue = dividevalue.abs();
        // 如果分摊标准是金额类型，要转换成本位币
        if(this.isamtstandard){
            // Amount values in different currencies are made comparable by converting each at the
            // business date.
            dividevalue = exchange.exchangeToStandardAmt(dividevalue, getBillCurrency(bill, this.billcurrencyfield),
                    this.bizdate);
        }
        Object billid = bill.getPkValue();
        // Keyed by primary key, so a repeated key replaces the earlier value.
        this.valuemap.put(billid, dividevalue);
    }
    
    private DynamicObject getBillCurrency(DynamicObject bill,String billcurrencyfield){
    	DynamicObject billCurrency=null;
        try {
        	billCurrency = bill.getDynamicObject(billcurrencyfield);
		} catch (Exception e) {
			  // If the bill itself cannot supply the currency field, it is read from the parent
			  // instead: the owning row for an entry, or the "parent" field for base data.
			  // Otherwise null is returned.
			  log.error(e);
			  DynamicObject recordHead = null;
			  if(bill.getDynamicObjectType() instanceof EntryType){
				  recordHead = (DynamicObject)bill.getParent();
			  }else if(bill.getDynamicObjectType() instanceof BasedataEntityType){
				  recordHead = bill.getDynamicObject("parent");
			  }
			  if(recordHead != null){
				  billCurrency = recordHead.getDynamicObject(billcurrencyfield);
			  }
		}
        return billCurrency;
    }

    public Boolean isAmtstandard(){
        return this.isamtstandard;
    }

    public Boolean isInterCostAmt(){
        return this.isInterCostAmt;
    }

    /**
     * 获取某一被分摊单的分摊本位币金额
     * @param billid 被分摊单唯一标识
     * @return 分摊本位币金额
     */
    public BigDecimal getSharedStandardAmt(Object billid){
        BigDecimal standardamt = sharedstandardamtmap.get(billid);
        if(standardamt==null){
            // With one bill left the share is the remainder, so rounding never makes the shares
            // differ from the total. When count is 1, the first bill takes the whole total without
            // dividing.
            if(this.sharedcount == this.count-1){
                standardamt = this.totalstandardamt.subtract(this.sharedstandardamt);
            }else{
                BigDecimal dividevalue = this.valuemap.get(billid);
                BigDecimal totalvalue = this.getTotalValue();
                // Example: total 100.00, three bills with value 1 each, precision 2. The first two
                // get 100×1/3 = 33.33 each; the third takes 100.00 − 66.66 = 33.34.
                standardamt = this.totalstandardamt.multiply(dividevalue).divide(totalvalue, this.exchange.getStandardAmtPrecision(), RoundingMode.HALF_UP);
            }
            this.sharedstandardamtmap.put(billid, standardamt);
            // The counter is not advanced here. Call this method for a bill before its tax method;
            // otherwise the tax call may already have moved sharedcount to the last-bill position.
            this.sharedstandardamt = this.sharedstandardamt.add(standardamt);
        }
        return standardamt;
    }

    /**
     * 获取被分摊单分摊后币种金额
     * @param billid 被分摊单ID
     * @param sourcecurrency 被分摊单对应币别
     * @return 被分摊单分摊后对应币种金额
     */
    public BigDecimal getSharedBillAmt(Object billid, DynamicObject sourcecurrency){
        BigDecimal sharedsourceamt = this.sharedsourceamtmap.get(billid);
        if(sharedsourceamt==null){
            BigDecimal sharedstandardamt = getSharedStandardAmt(billid);
            // The standard share is computed or reused first, then converted at the business date;
            // the converted value is cached per bill.
            sharedsourceamt = this.exchange.exchangeToSourceAmt(sharedstandardamt, sourcecurrency, this.bizdate);
            this.sharedsourceamtmap.put(billid, sharedsourceamt);
        }
        return sharedsourceamt;
    }
    
    /**
     * 获取某一被分摊单的分摊本位币进项税额
     * @param billid 被分摊单唯一标识
     * @return 分摊本位币进项税额
     */
    public BigDecimal getSharedStandardTaxAmt(Object billid){
        BigDecimal standardtaxamt = this.sharedstandardtaxamtmap.get(billid);
        if(standardtaxamt==null){
            // Same remainder rule as for the standard amount, applied to the tax total with its
            // own running sum.
            if(this.sharedcount == this.count-1){
            	standardtaxamt = this.totalstandardtaxamt.subtract(this.sharedstandardtaxamt);
            }else{
                BigDecimal dividevalue = this.valuemap.get(billid);
                BigDecimal totalvalue = this.getTotalValue();
                standardtaxamt = this.totalstandardtaxamt.multiply(dividevalue).divide(totalvalue, this.exchange.getStandardAmtPrecision(), RoundingMode.HALF_UP);
            }
            this.sharedstandardtaxamtmap.put(billid, standardtaxamt);
            this.sharedstandardtaxamt = this.sharedstandardtaxamt.add(standardtaxamt);
            // Advancing here, once per bill, is what eventually triggers the remainder branch in
            // both share methods.
            this.sharedcount++;
        }
        return standardtaxamt;
    }

    /**
     * 获取被分摊单分摊后币种进项税额
     * @param billid 被分摊单ID
     * @param sourcecurrency 被分摊单对应币别
     * @return 被分摊单分摊后对应币种进项税额
     */
    public BigDecimal getSharedBillTaxAmt(Object billid, DynamicObject sourcecurrency){
        BigDecimal sharedsourcetaxamt = this.sharedsourcetaxamtmap.get(billid);
        if(sharedsourcetaxamt==null){
            BigDecimal sharedstandardtax = getSharedStandardTaxAmt(billid);
            // Uses the same business date as the standard-amount conversion.
            sharedsourcetaxamt = this.exchange.exchangeToSourceAmt(sharedstandardtax, sourcecurrency, this.bizdate);
            this.sharedsourcetaxamtmap.put(billid, sharedsourcetaxamt);
        }
        return sharedsourcetaxamt;
    }

    public BigDecimal getTotalStandardAmt(){
        return this.totalstandardamt;
    }
    
    public BigDecimal getTotalStandardTaxAmt(){
        return this.totalstandardtaxamt;
    }

    public Set<Object> getBillIds(){
        // Returns the map's live key view. HashMap order is unspecified, so which bill ends up
        // last depends on the caller's call order.
        return this.valuemap.keySet();
    }
}
