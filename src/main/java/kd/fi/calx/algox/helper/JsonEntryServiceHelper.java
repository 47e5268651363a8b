/*
 * Queries an entity whose sub-entry is stored as a JSON column and returns that sub-entry
 * flattened into ordinary rows. queryDataSetX rewrites the select list by replacing every
 * sub-entry field with the single JSON column. It then runs the query, derives a result row layout
 * from entity metadata and attaches JsonEntryFillFunction to expand the JSON.
 * queryJsonSubEntryDataSet runs that AlgoX job to completion and reads the result back as a plain
 * DataSet, sorted when an order is given.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: JsonEntryTransfer执行对象转换。
 */
public class JsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);

    /**
     * Suffix appended to the sub-entry path to name the column that holds its JSON text.
     */
    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * Description: 以DataSetX的形式返回查询出的数据集
     *
     * @param algoKey
     *            rpt module标识
     * @param session
     *            {@code
     * 	JobSession session = AlgoX.createSession("mdc_opt");}
     * @param entityName
     *            实体名称,如: rpt_mdc_productionbills
     * @param selectFields
     *            查询字段,如:fbillno,fheaddept,fheaddept.name, fentryentity.sourcebillno,
     *            fentryentity.i_number itemnumber, fentryentity.sub_entry_id
     *            as fentryentity_sub_entry_id,...
     *            fjson_jsonFieldName即需要转换为json的字段。
     * @param jsonSubEntry
     *            需要转换为主表的json字段,如: fentryentity.sub_entry
     * @param filters
     *            qfilter
     * @param orderBys
     *            排序
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session, String entityName,
        String selectFields, String jsonSubEntry, QFilter[] filters, String orderBys) {
        // Returns null for blank input rather than falling back to a plain query.
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        // fentryentity.id as fentryentity_id
        List<String> subEntryFields = new ArrayList<>(16);

        String[] ss = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();
        boolean isContainIdField = false;
        for (int i = 0; i < ss.length; i++) {
            String field = ss[i].trim();
            String asField = " ";
            // Only these four case spellings of as are recognized, each with a single space on
            // either side.
            if (field.contains(" as ") || field.contains(" As ") || field.contains(" aS ")
                || field.contains(" AS ")) {
                // The alias is upper-cased, so "fentryentity.sub_entry_id as
                // fentryentity_sub_entry_id" gives the alias FENTRYENTITY_SUB_ENTRY_ID and the
                // source field fentryentity.sub_entry_id.
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                field = field.split(" ")[0];
            }
            // Any field whose text contains the sub-entry path is treated as a sub-entry field and
            // kept out of the database query; only its alias is recorded.
            if (field.contains(jsonSubEntry)) {
                // 分录字段
                subEntryFields.add(asField);
            } else {// 非json数据字段。

                if (field.equals("id")) {
                    isContainIdField = true;
                }
                if (newSelectSb.length() > 0) {
                    newSelectSb.append(",");
                }
                newSelectSb.append(field);
                if (!asField.trim().isEmpty()) {
                    newSelectSb.append(" as ");
                    newSelectSb.append(asField);
                }
            }
        }
        // For example, sub_entry becomes sub_entry_json; this one column replaces all the removed
        // sub-entry fields in the select.
        String jsonFieldName = jsonSubEntry + JsonEntryServiceHelper.SUBENTRYJSON_FLAG;
        newSelectSb.append(",").append(jsonFieldName);
        String newSelect = newSelectSb.toString();
        if (!isContainIdField) {
            // id is prepended when it is absent, so the source rows always carry their id.
            newSelect = "id," + newSelect;
        }
        DataSet srcDataSet =
            QueryServiceHelper.queryDataSet(algoKey, entityName, newSelect, filters, null);
        // 将字段格式转换为transaction。
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> resultFieldsList = new ArrayList<>(16);
        // The result layout starts from the queried columns in their original order, without the
        // JSON column.
        for (Field field : srcDataSet.getRowMeta().getFields()) {
            if (field.getName().equals(jsonFieldName)) {
                continue;
            }
            resultFieldsList.add(field);
        }
        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt, jsonSubEntry);
        if (jsonEntryType != null) {
            // Sub-entry columns are appended after the source columns, in the order they appear in
            // the select list.
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));

        // 按结果字段展开json分录
        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));
        // The fill function receives the layout it must produce, together with the sub-entry names
        // and the JSON column name it reads.
        srcDataSetX = srcDataSetX.reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta,
            subEntryFields, jsonFieldName));
        return srcDataSetX;
    }

    /**
     * Description: 返回查询出的数据集
     *
     * @param algoKey
     *            rpt module标识
     * @param entityName
     *            实体名称,如: rpt_mdc_productionbills
     * @param selectFields
     *            查询字段,如:fbillno,fheaddept,fheaddept.name, fentryentity.sourcebillno,
     *            fentryentity.i_number itemnumber, fentryentity.sub_entry_id
     *            as fentryentity_sub_entry_id,...
     *            fjson_jsonFieldName即需要转换为json的字段。
     * @param jsonSubEntry
     *            需要转换为主表的json字段,如: fentryentity.sub_entry
     * @param filters
     *            qfilter
     * @param orderBys
     *            排序
     * @return 返回结果数据集
     */
    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields,
        String jsonSubEntry, QFilter[] filters, String orderBys) {

        // Without a sub-entry path this is an ordinary query, and orderBys is passed straight to
        // that query.
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }

        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        String jsonFieldName = "entryentity." + jsonSubEntry + SUBENTRYJSON_FLAG;
        JobSession session = AlgoX.createSession(algoKey + "jsonQuery");
        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName, selectFields, jsonSubEntry, filters,
            orderBys);
        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();

        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());

        String resultId = resultSetOutput.getId();
        // The output must be registered before commit, because commit runs the job that fills it.
        srcDataSetX.output(resultSetOutput);

        /* commit job */
        long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);
        // Blocks until the job finishes or the one-hour limit passes.
        session.commit(1, TimeUnit.HOURS);

        logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);

        // Reads the output by the id captured before the job ran and keeps the columns in the
        // result layout order.
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        if (orderBys != null && StringUtils.isNotEmpty(orderBys.trim())) {
            // Sorting is applied after the job to the data read back, using a comma-separated list
            // of fields.
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }

        return resultDataSet;
    }

    /**
     * Adds one typed field for each sub-entry field, mapped from the Java property type in the
     * sub-entry metadata. Base data and object references become Long id columns, and any type
     * outside this list adds no field. Each stripped name must exist in the metadata, because
     * otherwise the call on dp fails.
     */
    private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields,
        List<Field> resultFieldsList, IDataEntityType jsonEntryType) {
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        int index = 0;
        for (String subEntryField : subEntryFields) {
            String field = subEntryField.replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = jsonEntryFields.get(field);
            Object type = dp.getPropertyType();
            if (type.equals(String.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.StringType));
            } else if (type.equals(BigDecimal.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.BigDecimalType));
            } else if (type.equals(Integer.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.IntegerType));
            } else if (type.equals(Long.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(Double.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DoubleType));
            } else if (type.equals(Date.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.TimestampType));
            } else if (type.equals(BasedataEntityType.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(DynamicObject.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            }
        }
    }

    /**
     * Walks the dotted path from the entity type, descending into the item type at each collection
     * property, and returns the type reached after the last segment. For example,
     * fentryentity.sub_entry yields the item type of sub_entry inside fentryentity, and a segment
     * that is not a collection leaves the current type unchanged.
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
        String[] ss = jsonSubEntry.split("\\.");
        IDataEntityType tmpDt = dt;
        for (int i = 0; i < ss.length; i++) {
            IDataEntityProperty dp = tmpDt.getProperties().get(ss[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty)dp;
                tmpDt = dcp.getItemType();
            }
            if (i == ss.length - 1) {
                return tmpDt;
            }
        }
        return null;
    }
}
