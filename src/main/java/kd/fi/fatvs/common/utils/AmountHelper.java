/*
 * Formats the saved person-days and money for display: the number is rounded half-up to two
 * decimals, written without trailing zeros in plain notation, and null counts as 0.
 */
package kd.fi.fatvs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额、人效格式化工具类
 */
public class AmountHelper {

    /**
     * 节约人效文本，例如 (5.50, "") 得到 "5.5人天"
     */
    public static String getStrPeopleWork(BigDecimal peopleWork, String prefix) {
        return prefix + format(peopleWork)
            + ResManager.loadKDString("人天", "AmountHelper_0", "fi-fatvs-common", new Object[0]);
    }

    /**
     * 节约资金文本，例如 (100, "") 得到 "100元"
     */
    public static String getStrSaveMoney(BigDecimal saveMoney, String prefix) {
        return prefix + format(saveMoney)
            + ResManager.loadKDString("元", "AmountHelper_1", "fi-fatvs-common", new Object[0]);
    }

    private static String format(BigDecimal value) {
        BigDecimal amount = value == null ? BigDecimal.ZERO : value;
        return amount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
