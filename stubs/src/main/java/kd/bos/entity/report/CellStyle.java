/* Stand-in for the host platform: the style of a grid cell. */
package kd.bos.entity.report;

public class CellStyle {
    public void setFieldKey(String fieldKey) {
    }

    public void setRow(int row) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setFontSize(int fontSize) {
    }
}
