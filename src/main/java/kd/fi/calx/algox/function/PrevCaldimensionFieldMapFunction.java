/*
 * Rewrites the caldimensionvalue column of each row with a comma-joined key for the cost account
 * whose id is given to the constructor. All other columns and the input layout stay unchanged. The
 * range is the non-empty range whose id equals the row's calrange, or otherwise the account's
 * empty range, which also adds its divide-basis field values. The dimension fields, taken from the
 * special setting or from the range, then add their values, and the material id is appended last.
 * If no range is resolved, the column stays "0".
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;

public  class PrevCaldimensionFieldMapFunction extends MapFunction{
    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    private CostAccount costAccount;

    public PrevCaldimensionFieldMapFunction(RowMeta rowMeta, Long costAccountId) {
      this.rowMeta = rowMeta;
      // The account is built from its id alone; all ranges and special dimension settings used
      // below come from it.
      this.costAccount = new CostAccount(costAccountId);
    }

    @Override
    public RowMeta getResultRowMeta() {
      return rowMeta;
    }

    @Override
    public Object[] map(Row row) {
      // Holds the non-blank field names, so divide-basis and dimension names missing from the row
      // layout are skipped instead of being read.
      Set<String> fieldNamesSet = new HashSet<>(16);
      String[] fieldNames = rowMeta.getFieldNames();
      for (String fieldName : fieldNames) {
        if (!StringUtils.isBlank(fieldName)) {
          fieldNamesSet.add(fieldName);
        }
      }
      Object[] newRow = new Object[rowMeta.getFieldCount()];
      for (String fieldName : rowMeta.getFieldNames()) {
        int fieldIndex = rowMeta.getFieldIndex(fieldName);
        newRow[fieldIndex] = row.get(fieldName);
      }
      int caldimensionIndex = rowMeta.getFieldIndex("caldimensionvalue");
      // Default value, kept when no range is resolved.
      newRow[caldimensionIndex] = "0";

      boolean matchNotEmpty = false;
      CalRange target = null;
      int calrangeIndex = rowMeta.getFieldIndex("calrange");
      Long calrangeId = row.getLong(calrangeIndex);
      StringBuilder caldimensionSb = new StringBuilder();
      for (CalRange calrange : costAccount.getNotEmptyCalRange()) {
        // A matching non-empty range contributes only its id here; divide-basis values are added
        // only on the empty-range path.
        if (calrangeId.longValue() != calrange.getRangeId().longValue()) {
          continue;
        }
        matchNotEmpty = true;
        caldimensionSb.append(calrangeId);
        caldimensionSb.append(",");
        target = calrange;
        break;
      }
      if (!matchNotEmpty) {
        CalRange emptyCalRange = costAccount.getEmptyCalRange();
        if (emptyCalRange != null) {
          caldimensionSb.append(emptyCalRange.getRangeId());
          caldimensionSb.append(",");
          String[] dividebasis = emptyCalRange.getDividebasis();
          if (dividebasis != null && dividebasis.length > 0) {
            for (String dividebasisstr : dividebasis) {
              if (fieldNamesSet.contains(dividebasisstr)) {
                int fieldIndex = rowMeta.getFieldIndex(dividebasisstr);
                Object value = row.get(fieldIndex);
                String valueStr = String.valueOf(value);
                // Each value is appended with a trailing comma; empty strings are skipped so they
                // leave no empty slot.
                if (!StringUtils.isEmpty(valueStr)) {
                  caldimensionSb.append(valueStr);
                  caldimensionSb.append(",");
                }
              }
            }
          }

        }
        target = emptyCalRange;
      }

      int materialindex = rowMeta.getFieldIndex("material");
      Long material = row.getLong(materialindex);

      String caldimensionStr = null;
      if (target != null) {
        int materialgrouplnumindex = rowMeta.getFieldIndex("materialgrouplnum");
        String malGrouplongNumber = row.getString(materialgrouplnumindex);
        String spCaldimension = costAccount.getSpCaldimension(target.getRangeId().toString(),
            material.toString(), malGrouplongNumber);
        if (spCaldimension == null) {
          caldimensionStr = target.getCaldimension();
        } else {
          // Same "@" format as elsewhere: the second part is the comma-separated dimension field
          // list.
          String[] spArr = spCaldimension.split("@");
          caldimensionStr = spArr[1];
        }
        if (!StringUtils.isEmpty(caldimensionStr)) {
          String[] caldimensions = caldimensionStr.split(",");
          for (String caldimension : caldimensions) {
            if (fieldNamesSet.contains(caldimension)) {
              int fieldIndex = rowMeta.getFieldIndex(caldimension);
              Object value = row.get(fieldIndex);
              String valueStr = String.valueOf(value);
              if (!StringUtils.isEmpty(valueStr)) {
                caldimensionSb.append(valueStr);
                caldimensionSb.append(",");
              }
            }
          }
        }
      }
      // Example: empty range 4, divide value "W1", dimension value "L2" and material 9 give
      // "4,W1,L2,9".
      if (caldimensionSb.length() > 0) {
        caldimensionSb.append(material);
        newRow[caldimensionIndex] = caldimensionSb.toString();
      }
      return newRow;
    }
  }
