/*
 * Builds the set of balance dimension fields once, in the constructor, and turns it into query
 * field lists for balance and detail entities. In the new balance model the fields are the DIM and
 * MAIN columns of cal_bal. Otherwise they are the MAIN and DIM fields loaded from
 * cal_balancemodel, and if neither yields any field, DEFAULT_DIM_FIELDS is used. Each field name
 * maps to its property on the balance entity, and the getters use that property to decide whether
 * to add number and name subfields for non-flex basedata fields. The detail methods look each
 * field up on a detail entity and place it on the head or, prefixed with entryKey, on the entry.
 * Entity metadata is cached per instance through registerEntity.
 */
package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

public class BalanceDimFieldParser {
	/**
	 * Used only when the chosen metadata source yields no dimension field at all; each name is
	 * resolved with findProperty on the balance entity.
	 */
	private static final String[] DEFAULT_DIM_FIELDS = { "costaccount", "storageorgunit", "ownertype", "owner", "material",
			"assist", "lot", "warehouse", "location", "invtype", "invstatus", "project", "mversion", "configuredcode",
			"tracknumber" };

	/**
	 * Keys are dimension field names and values are the same-named properties of the balance
	 * entity; filled only in the constructor and read by every getter.
	 */
	private final Map<String, IDataEntityProperty> dimFieldMap;
	/**
	 * Filled lazily by registerEntity, so each entity name is fetched from MetadataServiceHelper
	 * at most once per parser instance once a non-null type is stored.
	 */
	private Map<String,MainEntityType> entityCache=new HashMap<>();
	/**
	 * 成本记录分录标识
	 */
	private static final String COST_RECORD_ENTRY_KEY = "entry";

	/**
	 * 成本调整单分录标识
	 */
	private static final String COST_ADJUST_ENTRY_KEY = "entryentity";

	/**
	 * Field initializers run before the constructor body, so this flag is already set when the
	 * constructor branches on it.
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	public BalanceDimFieldParser() {
		this.dimFieldMap = new HashMap<>();
		MainEntityType balanceType = null;
		if (isNewBalance) {
			balanceType = registerEntity("cal_bal");
		} else {
			balanceType = registerEntity("cal_balance");
		}
		// Only the old-model branch passes this set to loadBizData.
		Set<BizDataType> bizDataTypeSet = new HashSet<BizDataType>();
		bizDataTypeSet.add(BizDataType.MAIN);
		bizDataTypeSet.add(BizDataType.DIM);
		Map<BizDataType, Set<String>> fieldMap=null;
		if (isNewBalance) {
			BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
			// New model: every cal_bal column tagged DIM or MAIN is a dimension, except
			// costelement and costsubelement, which are skipped.
			Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM,BizDataType.MAIN);
			List<String> dimList = new ArrayList<>(dimFields);
			Collections.sort(dimList);
			for (String field : dimList) {
				if (!"costelement".equals(field) && !"costsubelement".equals(field))
					this.dimFieldMap.put(field, balanceType.findProperty(field));
			}
		}else {
			// Old model: either MAIN or DIM may be missing from the returned map, hence the
			// separate null checks; a name present in both just overwrites the same key.
			fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
			if (fieldMap.get(BizDataType.MAIN) != null) {
				for (String dimField : fieldMap.get(BizDataType.MAIN)) {
					this.dimFieldMap.put(dimField, balanceType.findProperty(dimField));
				}
			}
			if (fieldMap.get(BizDataType.DIM) != null) {
				for (String dimField : fieldMap.get(BizDataType.DIM)) {
					this.dimFieldMap.put(dimField, balanceType.findProperty(dimField));
				}
			}
		}

		if (this.dimFieldMap.isEmpty()) {
			for (String defaultdim : DEFAULT_DIM_FIELDS) {
				this.dimFieldMap.put(defaultdim, balanceType.findProperty(defaultdim));
			}
		}
	}

	/**
	 * 获取 dimFields 。<br>
	 * 注意，获取到的是 所有的 字段，不会进行追加或拼接 “id” 等操作
	 * 
	 * @return 获取到的是 所有的 字段，不会进行追加或拼接 “id” 等操作
	 */
	public Set<String> getDimFields() {
		// Returns a copy, so callers can change the set without altering dimFieldMap.
		return new HashSet<>(dimFieldMap.keySet());
	}

	/**
	 * 获取维度字段，基础资料字段按需追加 number\name 字段（带别名）
	 * 
	 * @return 维度字段及其基础资料编码、名称字段
	 */
	public Set<String> getDimFieldsWithBaseName(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();

			fieldSet.add(fieldKey);
			// Only non-flex basedata fields get subfields; with both flags, material yields
			// "material", "material.number as materialnumber" and "material.name as materialname".
			if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
				if (hasDimFieldNumber) {
					fieldSet.add(fieldKey + ".number as " + fieldKey + "number");
				}
				if (hasDimFieldName) {
					fieldSet.add(fieldKey + ".name as " + fieldKey + "name");
				}
			}
		}
		return fieldSet;
	}
	/**
	 * 获取维度字段，基础资料字段按需追加 number\name 字段（不带别名）
	 * 
	 * @return 维度字段及其基础资料编码、名称字段
	 */
	public Set<String> getDimFieldsWithBaseNameNotAs(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();

			fieldSet.add(fieldKey);
			// Same selection as getDimFieldsWithBaseName but without aliases, e.g.
			// "material.number" and "material.name".
			if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
				if (hasDimFieldNumber) {
					fieldSet.add(fieldKey + ".number");
				}
				if (hasDimFieldName) {
					fieldSet.add(fieldKey + ".name");
				}
			}
		}
		return fieldSet;
	}

	/**
	 * 获取 期初期末表 所需的 字段。<br>
	 * 在 {@link #getDimFieldsWithBaseName(boolean,boolean)} 的基础上追加了下列字段：
	 * <ul>
	 * 	<li>id</li>
	 * 	<li>期间 ： period</li>
	 * 	<li>核算组织编码、名称字段</li>
	 * </ul>
	 * 
	 * @return 期初期末表 所需的 字段
	 */
	public Set<String> getBalanceFields(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		// Extends the set returned by getDimFieldsWithBaseName; the calorg paths are added
		// whatever the dimension map holds.
		Set<String> fieldSet = getDimFieldsWithBaseName(hasDimFieldName,hasDimFieldNumber);
		fieldSet.add("id");
		fieldSet.add("period");
		if(hasDimFieldNumber) {
			fieldSet.add("calorg.number as calorgnumber");
		}
		if(hasDimFieldName) {
			fieldSet.add("calorg.name as calorgname");
		}

		return fieldSet;
	}

	/**
	 * 获取别名，字段名加number\name后缀
	 */
	public Set<String> getDimAliasWithBaseName(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		// Lists the column names a query built from getDimFieldsWithBaseName with the same flags
		// yields, e.g. materialnumber for material.number.
		Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();

			fieldSet.add(fieldKey);
			if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
				if (hasDimFieldNumber) {
					fieldSet.add(fieldKey + "number");
				}
				if (hasDimFieldName) {
					fieldSet.add(fieldKey + "name");
				}
			}
		}
		return fieldSet;
	}
	/**
	 * 获取维度字段，基础资料字段追加 .number\.name 字段
	 */
	public Set<String> getDimAliasWithBaseNameNotAs(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		// For the same flags this returns the same strings as getDimFieldsWithBaseNameNotAs.
		Set<String> fieldSet = new HashSet<>(dimFieldMap.size() * 2);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();

			fieldSet.add(fieldKey);
			if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
				if (hasDimFieldNumber) {
					fieldSet.add(fieldKey + ".number");
				}
				if (hasDimFieldName) {
					fieldSet.add(fieldKey + ".name");
				}
			}
		}
		return fieldSet;
	}
	
	/**
	 * 获取期初期末表别名
	 * 
	 * @param hasDimFieldName true表示追加name字段
	 * @param hasDimFieldNumber true表示追加number字段
	 * @return
	 */
	public Set<String> getBalanceAlias(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		// Matches the aliases of getBalanceFields except for "id", which is not added here.
		Set<String> fieldSet = getDimAliasWithBaseName(hasDimFieldName,hasDimFieldNumber);
		fieldSet.add("period");
		if(hasDimFieldNumber) {
			fieldSet.add("calorgnumber");
		}
		if(hasDimFieldName) {
			fieldSet.add("calorgname");
		}
		return fieldSet;
	}

	public Set<String> getDetailAlias(boolean hasDimFieldName,boolean hasDimFieldNumber) {
		return getBalanceAlias(hasDimFieldName,hasDimFieldNumber);
	}

	public String getCostRecordFields() {
		return getDetailDimFieldsAndBaseName("cal_costrecord_subentity",COST_RECORD_ENTRY_KEY);
	}

	public String getCostAdjustFields() {
		return getDetailDimFieldsAndBaseName("cal_costadjust_subentity", COST_ADJUST_ENTRY_KEY);
	}

	/**
	 * 根据实体标识获取维度字段<br>
	 * <li>cal_costrecord_subentity</li>
	 * <li>cal_costadjust_subentity</li>
	 * @param entityType 实体标识
	 * @param entryKey 分录标识
	 * @return 以逗号分隔的查询字段字符串
	 */
	public String getDetailDimFieldsAndBaseName(String entityType, String entryKey) {
		StringBuilder fieldsStr = new StringBuilder();
		MainEntityType detailEntityType = registerEntity(entityType);
		//主数据实体
		MainEntityType billentity=detailEntityType;
		// billentity is used only in the error message; for any other entity name it stays the
		// detail entity itself.
		if(entityType.equals("cal_costrecord_subentity")) {
			billentity=registerEntity("cal_costrecord");
		}
		else if (entityType.equals("cal_costadjust_subentity")) {
			billentity=registerEntity("cal_costadjustbill");
		}
		Set<String> nullFields = new HashSet<>(4);
		// Missing fields are collected instead of failing at the first one, so the exception names
		// all of them at once.
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			IDataEntityProperty property = detailEntityType.findProperty(fieldKey);
			IDataEntityProperty value = entry.getValue();
			if (property == null) {
				nullFields.add(value.getDisplayName() + "(" + value.getName() + ")");
				continue;
			}
			// Head fields get the raw field plus a number alias whatever their property type; for
			// owner this adds "owner,owner.number as ownernumber,".
			if (property.getParent() instanceof MainEntityType) {
				fieldsStr.append(fieldKey).append(',');
				fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number").append(',');
			} else if (property.getParent() instanceof EntryType) {
				fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
				if (value instanceof BasedataProp && !(value instanceof FlexProp)) {
					fieldsStr.append(entryKey).append('.').append(fieldKey).append(".number as ").append(fieldKey)
							.append("number").append(',');
				}
			}
		}
        // The format arguments are the bill entity's display name, its name, and the missing
        // fields joined with "】、【".
        if(!nullFields.isEmpty()){
			String msg =
					ResManager.loadKDString(
							"“%1$s(%2$s)”未扩展“%3$s”字段，请参考社区文档“核算增加二开字段”处理。",
							"BalanceDimFieldParser_0",
							"fi-cal-business",
							new Object[0]);
			msg =
					String.format(
							msg,
							billentity.getDisplayName(), billentity.getName(), String.join("】、【", nullFields));
			KDBizException ex = new KDBizException(msg);
            throw ex;

        }
        // A non-empty result ends with a comma; with no matching field it is an empty string.
        return fieldsStr.toString();
	}

	/**
	 * 获取主表维度别名
	 * @param entityType
	 * @return
	 */
	public String[] getDetailDimFieldsAliasHead(String entityType){
		// The array has one slot per dimension field, but only head fields are written, from index
		// 0; the remaining slots stay null. findProperty is dereferenced directly, so each
		// dimension must exist on the entity.
		MainEntityType detailEntityType=registerEntity(entityType);
		String[] alias = new String[dimFieldMap.size()];
		int index=0;
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			if(detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType){
				alias[index++]=fieldKey;
			}
		}
		return alias;
	}

	/**
	 * 获取分录维度别名
	 * @param entityType
	 * @param entryKey
	 * @return
	 */
	public String[] getDetailDimFieldsAliasEntry(String entityType,String entryKey){
		// Entry counterpart of getDetailDimFieldsAliasHead, with the same sizing and the same
		// trailing null slots.
		MainEntityType detailEntityType=registerEntity(entityType);
		String[] alias = new String[dimFieldMap.size()];
		int index=0;
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			if(detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType){
				alias[index++]=fieldKey;
			}
		}
		return alias;
	}

	/**
	 * 根据主表获取维度ID获取id字段
	 * @param entityType
	 * @return
	 */
	public String[] getDetailDimFieldsIdByHead(String entityType){
		// Non-flex basedata head fields become "field.id", e.g. "material.id"; other head fields
		// stay bare.
		MainEntityType detailEntityType=registerEntity(entityType);
		String[] alias = new String[dimFieldMap.size()];
		int index=0;
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			if(detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
				if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
					alias[index++] = fieldKey + ".id";
				} else {
					alias[index++] = fieldKey;
				}
			}
		}
		return alias;
	}

	/**
	 * 根据分录获取维度ID获取id字段
	 * @param entityType
	 * @return
	 */
	public String[] getDetailDimFieldsIdByEntry(String entityType,String entryKey){
		// Entry counterpart of getDetailDimFieldsIdByHead; the entry prefix is not added here, so
		// entryKey is not read.
		MainEntityType detailEntityType=registerEntity(entityType);
		String[] alias = new String[dimFieldMap.size()];
		int index=0;
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			if(detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType) {
				if (entry.getValue() instanceof BasedataProp && !(entry.getValue() instanceof FlexProp)) {
					alias[index++] = fieldKey + ".id";
				} else {
					alias[index++] = fieldKey;
				}
			}
		}
		return alias;
	}

	/**
	 * Works like getDetailDimFieldsAndBaseName but also adds name aliases: head fields get number
	 * and name for every property type, while entry fields get them only when the property is
	 * non-flex basedata.
	 */
	public String getDetailDimFieldsAndBaseNumberName(String entityType, String entryKey) {
		StringBuilder fieldsStr = new StringBuilder();
		MainEntityType detailEntityType = registerEntity(entityType);
		//主数据实体
		MainEntityType billentity=detailEntityType;
		if(entityType.equals("cal_costrecord_subentity")) {
			billentity=registerEntity("cal_costrecord");
		}
		else if (entityType.equals("cal_costadjust_subentity")) {
			billentity=registerEntity("cal_costadjustbill");
		}
		Set<String> nullFields = new HashSet<>(4);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			IDataEntityProperty property = detailEntityType.findProperty(fieldKey);
			IDataEntityProperty value = entry.getValue();
			if (property == null) {
				nullFields.add(value.getDisplayName() + "(" + value.getName() + ")");
				continue;
			}
			if (property.getParent() instanceof MainEntityType) {
				fieldsStr.append(fieldKey).append(',');
				fieldsStr.append(fieldKey).append(".number as ").append(fieldKey).append("number").append(',');
				fieldsStr.append(fieldKey).append(".name as ").append(fieldKey).append("name").append(',');
			} else if (property.getParent() instanceof EntryType) {
				fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
				if (value instanceof BasedataProp && !(value instanceof FlexProp)) {
					fieldsStr.append(entryKey).append('.').append(fieldKey).append(".number as ").append(fieldKey)
							.append("number").append(',');
					fieldsStr.append(entryKey).append('.').append(fieldKey).append(".name as ").append(fieldKey)
							.append("name").append(',');
				}
			}
		}
		// Raises the same message and key as getDetailDimFieldsAndBaseName when any dimension
		// field is missing from the detail entity.
		if(!nullFields.isEmpty()){
			String msg =
					ResManager.loadKDString(
							"“%1$s(%2$s)”未扩展“%3$s”字段，请参考社区文档“核算增加二开字段”处理。",
							"BalanceDimFieldParser_0",
							"fi-cal-business",
							new Object[0]);
			msg =
					String.format(
							msg,
							billentity.getDisplayName(), billentity.getName(), String.join("】、【", nullFields));
			KDBizException ex = new KDBizException(msg);
			throw ex;


		}
		return fieldsStr.toString();
	}

	public String getFieldName(String field) {
		// field must be a key of dimFieldMap with a non-null property; otherwise a
		// NullPointerException is raised.
		return dimFieldMap.get(field).getDisplayName().toString();
	}

	public String getFieldDisplayField(String field) {
		IDataEntityProperty prop = dimFieldMap.get(field);
		// Only the BasedataProp check applies, with no FlexProp exclusion; the suffix matches the
		// alias form of getDimAliasWithBaseName, e.g. materialnumber.
		if (prop instanceof BasedataProp) {
			return field + "number";
		} else {
			return field;
		}
	}

	private MainEntityType registerEntity(String entityType) {
		// A null type returned by getDataEntityType is stored but reads back as a miss, so that
		// name is fetched again on the next call.
		MainEntityType entityTypeObj = entityCache.get(entityType);
		if (entityTypeObj == null) {
			entityTypeObj = MetadataServiceHelper.getDataEntityType(entityType);
			entityCache.put(entityType,entityTypeObj);
		}
		return entityTypeObj;
	}

	public String getDetailDimFields(String entityType, String entryKey) {
		StringBuilder fieldsStr = new StringBuilder();
		MainEntityType detailEntityType = registerEntity(entityType);
		for (Entry<String, IDataEntityProperty> entry : dimFieldMap.entrySet()) {
			String fieldKey = entry.getKey();
			// Head fields are aliased to themselves with no number or name subfields; there is no
			// null check, so each dimension must exist on the entity.
			if (detailEntityType.findProperty(fieldKey).getParent() instanceof MainEntityType) {
				fieldsStr.append(fieldKey).append(" as ").append(fieldKey).append(',');
			} else if (detailEntityType.findProperty(fieldKey).getParent() instanceof EntryType) {
				// Entry fields take the entryKey prefix and are aliased back to the bare name, as
				// in getDetailDimFieldsAndBaseName.
				fieldsStr.append(entryKey).append('.').append(fieldKey).append(" as ").append(fieldKey).append(',');
			}
		}
		return fieldsStr.toString();
	}
}
