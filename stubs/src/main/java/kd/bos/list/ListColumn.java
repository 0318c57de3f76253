// Stand-in for the host platform: a column of a list: its key, the field it shows and how.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;
    private boolean autoTextWrap;
    private boolean columnOrder;
    private int visible;
    private boolean designHidden;
    private boolean invisible;
    private String parentViewKey;
    private boolean hyperlink;
    private String seqColumnType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    /** The views the column shows in, as bits. */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setDesignHidden(boolean designHidden) {
        this.designHidden = designHidden;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }
}
