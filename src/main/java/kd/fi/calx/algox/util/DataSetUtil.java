/*
 * Small helpers that read the field names of a DataSet or DataSetX, optionally minus some names,
 * and print a DataSet as comma-separated lines on standard output.
 */
package kd.fi.calx.algox.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class DataSetUtil {
	
	/**
	 * Every occurrence of each listed name is removed. Names absent from the row meta are ignored,
	 * and the result keeps the original field order.
	 */
	public static String[] getAllFieldStr(DataSetX dataSetX, String[] removeFields){
		String[] fields = getAllFieldStr(dataSetX);
		List<String> list = new ArrayList<String>(Arrays.asList(fields)); 
		list.removeAll(Arrays.asList(removeFields));//删除不需要的字段
		return list.toArray(new String[list.size()]);
	}
	
	public static String[] getAllFieldStr(DataSet dataSet, String[] removeFields){
		String[] fields = getAllFieldStr(dataSet);
		List<String> list = new ArrayList<String>(Arrays.asList(fields)); 
		list.removeAll(Arrays.asList(removeFields));//删除不需要的字段
		return list.toArray(new String[list.size()]);
	}
	
	public static String[] getAllFieldStr(DataSetX dataSetX){
		return dataSetX.getRowMeta().getFieldNames();		
	}
	
	public static String[] getAllFieldStr(DataSet dataSet){
		return dataSet.getRowMeta().getFieldNames();		
	}
	
	public static void printlnDataSet(DataSet dataSet){
		// The reading and the close at the end act on dataSet.copy(), not on the reference the
		// caller passed.
		dataSet = dataSet.copy();
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] fieldArr = rowMeta.getFields();
		int columnSize = fieldArr.length;
		// The header line and each row line end with a trailing comma.
		for(Field field : fieldArr){
			System.out.print(field.getName()+",");
		}
		System.out.println();
		while(dataSet.hasNext()){
			Row row = dataSet.next();
			for(int i=0;i<columnSize ;i++){
				System.out.print(row.get(i)+",");
			}
			System.out.println();
		}
		dataSet.close();
	}
	
	
}
