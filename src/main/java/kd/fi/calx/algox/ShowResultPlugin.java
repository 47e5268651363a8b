/*
 * Fills the listresults entry of the result form from the error text stored on a cal_progress
 * entry, whose id arrives in the entryid custom parameter.
 */
package kd.fi.calx.algox;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ShowResultPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter param = this.getView().getFormShowParameter();
		String entryId = (String) param.getCustomParam("entryid");
		// entryid is passed as a string and must parse as a long.
		QFilter filter = new QFilter("entry.id", "=", Long.valueOf(entryId));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_progress",
				"entry.errorinfo,entry.errorinfo_tag", filter.toArray(), null)) {
			for (Row row : dataSet) {
				String errorInfo = row.getString("entry.errorinfo_tag");
				if (StringUtils.isEmpty(errorInfo)) {
					continue;
				}
				// The tag holds several messages joined by '#'; each non-empty piece becomes one
				// row with status "0", so "a##b" yields two rows.
				String[] errors = errorInfo.split("#");
				for (String err : errors) {
					if (StringUtils.isEmpty(err)) {
						continue;
					}
					int rowKey = this.getModel().createNewEntryRow("listresults");
					this.getModel().setValue("status", "0", rowKey);
					this.getModel().setValue("message", err, rowKey);
				}
			}
		}
	}
}
