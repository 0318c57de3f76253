// Stand-in for the host platform: the style of one grid cell (row and field), as a grid shows it.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;
    private String styles = "";

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** Builds the style text from the colours set. */
    public void setStyles() {
        styles = (foreColor == null ? "" : "fore " + foreColor) + (backColor == null ? "" : (foreColor == null ? "" : " ") + "back " + backColor);
    }

    public String getStyles() {
        return styles;
    }
}
