package kd.bd.mpdm.common.utils;

/**
 * 制造基础数据的自定义公式函数集：交给公式设计器与公式引擎，其公开方法即可在公式中调用的函数（现无函数）。
 */
public class MPDMCustFormulaFuntions {
}
