package kd.fi.cal.common.helper;

/**
 * 标准成本差异单（cal_stdcostdiffbill）JSON子分录的查询，同 JsonEntryServiceHelper。
 */
public class DiffJsonEntryServiceHelper extends JsonEntryServiceHelper {
}
