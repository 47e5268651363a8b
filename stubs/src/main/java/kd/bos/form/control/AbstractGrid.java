/* Stand-in for the host platform: a grid. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    public AbstractGrid(IFormView view, String key) {
        super(view, key);
    }

    public void setCellStyle(List<CellStyle> styles) {
    }
}
