/*
 * Clears the previous alarm messages, then pulls per-day runtime figures for every skill fetched
 * with status "1" and saves them. Each skill's figures come either from a remote skill service or
 * from an extension plugin. pullSkillRuntimeData loads the skills, their last pull times and their
 * index rows once, then hands each skill to eachExecPullData with a single run timestamp.
 * getSkillRunResults splits the span from the last pull time to that timestamp into day windows
 * and collects results per window. saveData writes those results and the new pull marker in one
 * new transaction, and a failure for one skill is logged before the loop moves on.
 */
package kd.fi.fatvs.business.skill.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;
import kd.fi.fatvs.business.skill.helper.SkillRuntimeDataServiceHelper;
import kd.fi.fatvs.common.utils.DateUtils;
import kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunExtContext;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunExtResult;

public class SkillRuntimeDataPullTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SkillRuntimeDataPullTask.class);

    /**
     * Task parameters in the map are not read; the alarm deletion and the pull always run in this
     * order on every trigger.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //定时任务开始，删除上一次task创建的告警信息
        deleteOldAlarmMessage();
        pullSkillRuntimeData();
    }

    private void pullSkillRuntimeData() {
        logger.info("begin pullSkillRuntimeData");
        // Only skills with status "1" are processed; when there are none, the run logs and stops
        // without writing any data or markers.
        DynamicObject[] allSkillInfo = FatvsSkillHelper.getSkillInfoByStatus("1");
        if (allSkillInfo == null || allSkillInfo.length == 0) {
            logger.error("No preset skills,date = " + new Date());
            return;
        }

        // Collecting the ids first lets the pull markers and the index rows each be fetched in one
        // batch query instead of one query per skill.
        Set<Long> skillIds = new HashSet<>(8);
        for (DynamicObject dy : allSkillInfo) {
            skillIds.add(dy.getLong("id"));
        }

        DynamicObject[] pullDataInfo = FatvsSkillHelper.getPullDataInfo(skillIds);

        Map<Long, Date> skillRuntime = new HashMap<>();
        Map<Long, DynamicObject> skillRuntimeObj = new HashMap<>();
        if (pullDataInfo != null && pullDataInfo.length > 0) {

            // Both maps are keyed by skill_id, and a skill never pulled before has no entry. A
            // duplicate skill_id row makes toMap throw IllegalStateException, and a null
            // latesttime makes it throw NullPointerException.
            skillRuntime = Arrays.stream(pullDataInfo).collect(Collectors.toMap(row -> row.getLong("skill_id"), row -> row.getDate("latesttime")));

            skillRuntimeObj = Arrays.stream(pullDataInfo).collect(Collectors.toMap(row -> row.getLong("skill_id"), Function.identity()));
        }

        DynamicObject[] skillIndexs = FatvsSkillHelper.getSkillIndexBySkillIds(skillIds);
        Map<Long, List<DynamicObject>> skillIndexMap = new HashMap<>();
        if (skillIndexs != null && skillIndexs.length > 0) {
            // Grouping by skill_id lets getSkillIndexs look up each skill's index rows in memory.
            skillIndexMap = Arrays.stream(skillIndexs).collect(Collectors.groupingBy(row -> row.getLong("skill_id")));
        }
        // Taken once so every skill in this run shares the same end time; the same value is passed
        // to saveData as the latest pull time.
        Date date = new Date();
        for (DynamicObject dy : allSkillInfo) {
            Set<String> indexIds = getSkillIndexs(skillIndexMap, dy.getLong("id"));
            eachExecPullData(indexIds, dy, date, skillRuntimeObj, skillRuntime);
        }

        logger.info("end pullSkillRuntimeData");
    }

    /**
     * Returns the index numbers for one skill, or an empty set when the skill has no index rows;
     * the set goes to saveData unchanged.
     */
    private Set<String> getSkillIndexs(Map<Long, List<DynamicObject>> skillIndexMap, long skillId) {
        Set<String> indexIds = new HashSet<>();
        if (CollectionUtils.isEmpty(skillIndexMap)) {
            return indexIds;
        }

        List<DynamicObject> dynamicObjects = skillIndexMap.get(skillId);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dy : dynamicObjects) {
                indexIds.add(dy.getString("number"));
            }
        }
        return indexIds;
    }

    /**
     * Handles one skill: validates it, calls getSkillRunResults and saves only when results exist.
     * Any exception, including one rethrown by saveData, is caught and logged here, so the
     * caller's loop continues with the next skill.
     */
    private void eachExecPullData(Set<String> indexIds, DynamicObject dy, Date date, Map<Long, DynamicObject> skillRuntimeObj,
                                  Map<Long, Date> skillRuntime) {
        SkillRunResult runResult = new SkillRunResult();
        SkillRunContext context = new SkillRunContext();
        context.setSkillResult(runResult);

        String number = dy.getString("number");
        String classpath = dy.getString("classpath");
        long skillId = dy.getLong("id");
        boolean isPresetSkill = dy.getBoolean("preset");
        DynamicObjectCollection apps = dy.getDynamicObjectCollection("mulbelongapp");
        // Preset skills need a classpath and at least one belonging app because execPull
        // dispatches to an app's service; non-preset skills go through the extension point and
        // skip this check.
        if (isPresetSkill && (StringUtils.isBlank(classpath) || CollectionUtils.isEmpty(apps))) {
            logger.info("this skill classpath or appNumber is null number = " + number);
            return;
        }

        // Missing values count as zero, so a skill with either figure unset fails the check below
        // and is only logged.
        BigDecimal laborefficiency = Optional.ofNullable(dy.getBigDecimal("laborefficiency")).orElse(BigDecimal.ZERO);
        BigDecimal laborcost = Optional.ofNullable(dy.getBigDecimal("laborcost")).orElse(BigDecimal.ZERO);

        // 人效值、人月成本值为0的技能不拉取数据
        if (laborefficiency.compareTo(BigDecimal.ZERO) > 0 && laborcost.compareTo(BigDecimal.ZERO) > 0) {
            context.setSkillId(skillId);
            context.setSkillNum(number);
            runResult.setSkillNum(number);
            try {
                // Null when the skill has no pull marker, in which case getSkillRunResults starts
                // from the first moment of the current day.
                Date start = skillRuntime.get(skillId);
                long beginTime = System.currentTimeMillis();
                List<SkillRunResult> skillRunResults = getSkillRunResults(start, date, context, apps, classpath == null ? null : classpath.trim(), isPresetSkill);
                long endTime = System.currentTimeMillis();
                logger.info("skill end pull data, number = " + number + ", elapsed time = " + (endTime - beginTime));
                if (!CollectionUtils.isEmpty(skillRunResults)) {
                    // 保存数据
                    saveData(indexIds, dy, skillRunResults, skillRuntimeObj, date);
                }
            } catch (Exception e) {
                logger.error("skill save runtimeDate error " + e.getMessage(), e);
            }
        } else {
            logger.error(String.format("%s laborefficiency or laborcost is empty.", dy.getString("number")));
        }

    }

    /**
     * Builds the windows to pull. With days == 0 there is one window from start to date. Otherwise
     * window 0 runs from start to getLastDayTime(start, 0), and window i runs from
     * getFirstDayTime(start, -i) to getLastDayTime(start, -i), clipped to date. days counts the
     * whole days from the first moment of start's day, so every day up to date gets a window.
     * Example: a last pull two days ago at 10:00 and date today at 08:00 give days = 2 and three
     * windows. If the count gives 0 but the two dates fall on different days (a short daylight
     * saving day), days becomes 1 and two windows are pulled.
     */
    private List<SkillRunResult> getSkillRunResults(Date start, Date date, SkillRunContext context, DynamicObjectCollection apps, String classpath, boolean isPresetSkill) {
        SkillRunResult runResult = context.getSkillResult();
        if (start == null) {
            start = DateUtils.getFirstDayTime(date, 0);
        }
        int days = DateUtils.differentDaysByMillisecond(DateUtils.getFirstDayTime(start, 0), date);
        boolean sameDay = DateUtils.isSameDay(start, date);
        if (days == 0 && !sameDay) {
            days = 1;
        }

        List<SkillRunResult> skillRunResults = new ArrayList<>();
        // The loop runs days + 1 times and overwrites the same context and runResult on every
        // pass, so each pass must use them before the next one changes them.
        for (int i = 0; i <= days; i++) {
            if (days == 0) {
                // 如果相差的时间小于一天
                runResult.setDate(start);
                runResult.setStartTime(start);
                runResult.setEndTime(date);
                context.setStartTime(start);
                context.setEndTime(date);
            } else if (i == 0) {
                Date lastDayTime = DateUtils.getLastDayTime(start, 0);
                runResult.setDate(start);
                runResult.setStartTime(start);
                runResult.setEndTime(lastDayTime);
                context.setStartTime(start);
                context.setEndTime(lastDayTime);
            } else {
                Date startTime = DateUtils.getFirstDayTime(start, -i);
                runResult.setDate(startTime);
                runResult.setStartTime(startTime);
                context.setStartTime(startTime);
                Date lastDayTime = DateUtils.getLastDayTime(start, -i);
                if (lastDayTime.compareTo(date) > 0) {
                    context.setEndTime(date);
                    runResult.setEndTime(date);
                } else {
                    context.setEndTime(lastDayTime);
                    runResult.setEndTime(lastDayTime);
                }
            }
            // Preset skills call the remote service with the freshly set context; a null result
            // for a window is dropped.
            if (isPresetSkill) {
                List<String> appIds = apps.stream().map(appDynObj -> appDynObj.getString("fbasedataid.id")).collect(Collectors.toList());
                List<String> appNumbers = getAppNumbers(appIds);
                SkillRunResult skillRunResult = execPull(appNumbers, context, classpath);
                logger.info("pull skill runtime data skillRunResult : " + skillRunResult);
                if (!Objects.isNull(skillRunResult)) {
                    skillRunResults.add(skillRunResult);
                }
            } else {
                // 走扩展点
                logger.info(String.format("开始拉取异构系统%s技能编码数据，请求参数：%s", context.getSkillNum(), context));
                // 设置上下文
                SkillRunExtContext extContext = new SkillRunExtContext();
                // A fresh extension context and result are built for each window from the current
                // values of the shared context.
                copyToSkillRunExtContext(context, extContext);
                // 设置结果
                SkillRunExtResult extResult = new SkillRunExtResult();
                copyToSkillRunExtResult(context.getSkillResult(), extResult);
                extContext.setSkillResult(extResult);
                // 调用扩展点
                PluginProxy<ISkillRunnableExtPlugin> pluginProxy = PluginProxy.create(ISkillRunnableExtPlugin.class, "kd.fi.fatvs.business.task.SkillRuntimeDataPullTask.getSkillRunResults");
                // The plugin's list is used for this window. A null or empty list adds nothing,
                // and the later windows are still pulled.
                List<SkillRunExtResult> skillRunExtResults = pluginProxy.callReplace(plugin -> plugin.pullData(extContext));
                logger.info(String.format("拉取异构系统%s技能编码数据结束，返回结果：%s", context.getSkillNum(), skillRunExtResults));
                if (CollectionUtils.isEmpty(skillRunExtResults)) {
                   continue;
                }
                // 设置结果
                for(SkillRunExtResult result : skillRunExtResults){
                    // Null entries from the plugin are skipped rather than saved.
                    if(Objects.isNull(result)){
                        continue;
                    }
                    SkillRunResult skillRunResult = new SkillRunResult();
                    copyToSkillRunResult(result, skillRunResult);
                    skillRunResult.setData(result.getData());
                    skillRunResults.add(skillRunResult);
                }

            }

        }
        return skillRunResults;
    }

    /**
     * Converts each belonging-app base data id to an app number, keeping the order, so execPull
     * tries the first app listed on the skill first.
     */
    private List<String> getAppNumbers(List<String> ids) {
        List<String> appNumbers = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(ids)) {
            return appNumbers;
        }
        for (String id : ids) {
            // 基础数据id是应用id，需转换为应用编码
            String appNumberById = AppMetadataCache.getAppNumberById(id);
            appNumbers.add(appNumberById);
        }
        return appNumbers;
    }

    /**
     * Writes the collected results for one skill and updates its pull marker with latestTime.
     */
    private void saveData(Set<String> indexIds, DynamicObject skillInfo, List<SkillRunResult> skillRunResults,
                          Map<Long, DynamicObject> skillRuntimeObj, Date latestTime) {
        final String number = skillInfo.getString("number");
        try {
            // 保证数据的原子性
            try (
                    TXHandle txHandle = TX.requiresNew();
            ) {
                // Both helper calls run inside the new transaction. Any exception marks it for
                // rollback, so neither the runtime data nor the marker is kept, and the exception
                // is rethrown.
                try {
                    SkillRuntimeDataServiceHelper.pullRuntimeDataList(indexIds, skillInfo, skillRunResults);
                    SkillRuntimeDataServiceHelper.saveRuntimeFlag(skillRuntimeObj, skillInfo.getLong("id"), number, latestTime);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        } catch (Exception e) {
            // Logs the skill number and rethrows. eachExecPullData catches the exception, so the
            // failure stops only this skill.
            logger.error(String.format("skill save runtimeDate error, skill number:{%s}, msg:{%s}", number, e.getMessage()));
            throw e;
        }

    }

    /**
     * 调用服务处理
     *
     * @param appNumbers appNumber
     * @param context   上下文
     * @param classpath 技能实现类路径
     * @return SkillRunResult
     */
    private SkillRunResult execPull(List<String> appNumbers, SkillRunContext context, String classpath) {
        SkillRunResult skillRunResult = null;
        // Serialized once, so the first dispatch and the fallback dispatch send identical content.
        String contextStr = SerializationUtils.toJsonString(context);
        try {
            // 找有服务的系统调用
            DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, appNumbers.get(0));
            skillRunResult = (SkillRunResult) dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory",
                    "FatvsSkillService",
                    "pullData",
                    new Object[]{contextStr, classpath});
        } catch (Exception e) {
            // 第一个应用调用失败时改用第二个应用
            if (appNumbers.size() > 1) {
                // The fallback call is outside any try, so its failure propagates to the caller;
                // apps after the second are never tried.
                DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, appNumbers.get(1));
                skillRunResult = (SkillRunResult) dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory",
                        "FatvsSkillService",
                        "pullData",
                        new Object[]{contextStr, classpath});
            } else {
                throw e;
            }
        }
        return skillRunResult;
    }

    /**
     * 删除全部已有的告警信息
     */
    private static void deleteOldAlarmMessage() {
        BusinessDataWriter.delete("fatvs_alarmmessage", null);
    }

    /**
     * Copies only the skill id and number and the current window's times; other context fields do
     * not reach the plugin.
     */
    private void copyToSkillRunExtContext(SkillRunContext source, SkillRunExtContext target) {
        target.setSkillNum(source.getSkillNum());
        target.setSkillId(source.getSkillId());
        target.setStartTime(source.getStartTime());
        target.setEndTime(source.getEndTime());
    }

    /**
     * Seeds the plugin's result with the window values just set on the shared runResult.
     */
    private void copyToSkillRunExtResult(SkillRunResult source, SkillRunExtResult target) {
      target.setSkillNum(source.getSkillNum());
      target.setTotalCount(source.getTotalCount());
      target.setFailCount(source.getFailCount());
      target.setStartTime(source.getStartTime());
      target.setEndTime(source.getEndTime());
      target.setDate(source.getDate());
      target.setData(source.getData());
    }

    /**
     * Maps plugin output back to the internal result type, so saveData handles preset and
     * extension results the same way.
     */
    private void copyToSkillRunResult(SkillRunExtResult source, SkillRunResult target) {
        target.setSkillNum(source.getSkillNum());
        target.setTotalCount(source.getTotalCount());
        target.setFailCount(source.getFailCount());
        target.setStartTime(source.getStartTime());
        target.setEndTime(source.getEndTime());
        target.setDate(source.getDate());
        target.setData(source.getData());
    }
}
