/*
 * Debug helpers that print the rows of a distributed DataSetX to standard output without changing
 * them, and that turn RowX rows into a local DataSet. logDataSetX inserts a group-reduce step that
 * buffers each group and prints it through getDsFromAlgoxRows. It then emits the same rows with
 * the source row meta.
 */
package kd.fi.calx.algox.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class DataSetLogUtil {
	
	public static DataSetX logDataSetX(DataSetX dsx, String[] groupBy, String message){
		final RowMeta sourceRowMeta = dsx.getRowMeta();
		GroupReduceFunction groupFunc = new GroupReduceFunction(){

			@Override
			public void reduce(Iterable<RowX> rows, Collector cols) {
				// Rows are buffered because the iterable is read once for printing, and the same
				// rows must still be collected afterwards.
				Iterator<RowX> it = rows.iterator();
				List<RowX> listRow = new ArrayList<RowX>();
				while(it.hasNext()){
					RowX rowx = it.next();
					listRow.add(rowx);					
				}
				DataSet ds = getDsFromAlgoxRows(listRow,null,sourceRowMeta);
				System.out.println("logDataSetX:"+message);
				ds.print(true);
				ds.close();
				for(RowX rowx : listRow){
					cols.collect(rowx);
				}
			}

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
			
		};
		// Without groupBy fields all rows form one group, so the whole data set is buffered and
		// printed at once.
		if(groupBy != null){
			return dsx.groupBy(groupBy).reduceGroup(groupFunc);
		}else{
			return dsx.reduceGroup(groupFunc);
		}
		
		
	}
	
	/**
	 * rowMeta must describe the layout of row.values(); the result is sorted only when orderArr is
	 * given.
	 */
	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows,String[] orderArr, RowMeta rowMeta){
		Iterator<RowX> iterator = rows.iterator();
		List<Object[]> dataList = new ArrayList<Object[]>(10);
		while(iterator.hasNext()){
			RowX row = iterator.next();
			dataList.add(row.values());
		}
		DataSet ds = Algo.create("kd.fi.calx.algox.util.getDsFromAlgoxRows").createDataSet(dataList.iterator(),rowMeta);
		if(orderArr == null){
			return ds;
		}else{
			return ds.orderBy(orderArr);
		}
	}
}
