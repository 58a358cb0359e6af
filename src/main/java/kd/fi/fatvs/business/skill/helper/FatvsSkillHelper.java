/*
 * Reads the skills to pull, their pull markers and their index rows for the runtime data pull,
 * using stateless static queries that return whole objects as arrays.
 */
package kd.fi.fatvs.business.skill.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 技能数据帮助类
 */
public class FatvsSkillHelper {

    /**
     * 查询启用状态为status的技能
     */
    public static DynamicObject[] getSkillInfoByStatus(String status) {
        return BusinessDataServiceHelper.load("fatvs_skill",
            "id,number,name,employee,office,preset,classpath,mulbelongapp,laborefficiency,laborcost",
            new QFilter("enable", "=", status).toArray());
    }

    /**
     * 查询技能的拉取标记（上次拉取时间）
     */
    public static DynamicObject[] getPullDataInfo(Set<Long> skillIds) {
        return BusinessDataServiceHelper.load("fatvs_skill_runtimeflag", "id,skill,number,latesttime",
            new QFilter("skill", "in", skillIds).toArray());
    }

    /**
     * 查询技能的指标
     */
    public static DynamicObject[] getSkillIndexBySkillIds(Set<Long> skillIds) {
        return BusinessDataServiceHelper.load("fatvs_skillindex", "id,skill,number",
            new QFilter("skill", "in", skillIds).toArray());
    }
}
