/*
 * Fixed display texts for the auxiliary-property field and for the numerator and denominator of
 * the usage quantity.
 */
package kd.bd.mpdm.common.constants;

/**
 * 配置特征定义：关联字段的显示名称
 */
public class FeaturedefinitionConst {
    public static final String AUXPROP_NAME = "辅助属性";
    public static final String QTYNUMERATOR_NAME = "用量：分子";
    public static final String QTYDENOMINATOR_NAME = "用量：分母";
}
