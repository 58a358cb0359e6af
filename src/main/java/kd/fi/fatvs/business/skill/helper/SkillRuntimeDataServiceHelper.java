/*
 * Saves what a skill pull brought: one fatvs_skill_runtimedata record a result, with the person-days
 * and money saved, and the skill's pull marker. The task calls both inside one transaction.
 */
package kd.fi.fatvs.business.skill.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 技能运行数据保存帮助类
 */
public class SkillRuntimeDataServiceHelper {

    /** 每月计薪天数 */
    private static final BigDecimal MONTH_WORK_DAYS = new BigDecimal("21.75");

    /**
     * 保存技能运行数据。节约人效 = 成功次数 / 人效（一人一天处理量），单位人天；
     * 节约资金 = 节约人效 * 人月成本 / 每月计薪天数，均四舍五入保留两位小数
     *
     * @param indexIds 技能指标编码，只保存这些指标的数据
     * @param skill 技能
     * @param results 拉取结果
     */
    public static void pullRuntimeDataList(Set<String> indexIds, DynamicObject skill, List<SkillRunResult> results) {
        // laborefficiency must be set and nonzero, since the division below throws on zero and
        // stops the whole batch before anything is saved.
        BigDecimal laborEfficiency = skill.getBigDecimal("laborefficiency");
        BigDecimal laborCost = skill.getBigDecimal("laborcost");
        // One record per result, in list order; an empty list saves an empty array.
        DynamicObject[] records = new DynamicObject[results.size()];
        for (int i = 0; i < records.length; i++) {
            SkillRunResult result = results.get(i);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fatvs_skill_runtimedata");
            record.set("skill", skill);
            // Employee and office are copied from the skill as it is at save time, so later
            // changes to the skill leave saved records as they are.
            record.set("employee", skill.getDynamicObject("employee"));
            record.set("office", skill.getDynamicObject("office"));
            record.set("begintime", result.getStartTime());
            record.set("endtime", result.getEndTime());
            record.set("totalcount", result.getTotalCount());
            record.set("failcount", result.getFailCount());
            // Widening to long before subtracting keeps the difference from overflowing int.
            // Example: 288 runs, 12 failures and efficiency 40 give 276 / 40 = 6.90.
            BigDecimal peopleWork = BigDecimal.valueOf((long) result.getTotalCount() - result.getFailCount())
                .divide(laborEfficiency, 2, RoundingMode.HALF_UP);
            record.set("peoplework", peopleWork);
            // With cost 8700: 6.90 * 8700 = 60030.00, and 60030.00 / 21.75 = 2760.00; the money is
            // computed from the already rounded person-days.
            record.set("savemoney", peopleWork.multiply(laborCost).divide(MONTH_WORK_DAYS, 2, RoundingMode.HALF_UP));
            // Keys outside indexIds are dropped, so with the index checkedCount,
            // {checkedCount=276, skill=SK001} keeps only checkedCount.
            Map<String, Object> data = new HashMap<>(8);
            if (result.getData() != null) {
                result.getData().forEach((key, value) -> {
                    if (indexIds.contains(key)) {
                        data.put(key, value);
                    }
                });
            }
            record.set("data", SerializationUtils.toJsonString(data));
            records[i] = record;
        }
        // All records go in one save call.
        BusinessDataWriter.save(records);
    }

    /**
     * 保存技能拉取标记，没有时新建
     *
     * @param markers 已有的拉取标记，按技能id
     * @param skillId 技能id
     * @param number 技能编码
     * @param latestTime 本次拉取时间
     */
    public static void saveRuntimeFlag(Map<Long, DynamicObject> markers, long skillId, String number, Date latestTime) {
        // A marker that is found is updated in place; a new one gets skill and number only when
        // none was found, so an existing marker keeps its own number.
        DynamicObject marker = markers.get(skillId);
        if (marker == null) {
            marker = BusinessDataServiceHelper.newDynamicObject("fatvs_skill_runtimeflag");
            marker.set("skill", skillId);
            marker.set("number", number);
        }
        // latesttime is set on every call, whether the marker is new or found.
        marker.set("latesttime", latestTime);
        BusinessDataWriter.save(new DynamicObject[] {marker});
    }
}
