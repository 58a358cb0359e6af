/*
 * Drives SkillRuntimeDataPullTask against in-memory data and checks what it stores for each skill.
 * The task should write one fatvs_skill_runtimedata row per day window, starting at the skill's
 * fatvs_skill_runtimeflag marker (or at the start of today when there is none) and ending at the
 * run, then move the marker to the end of the last window. Preset skills are answered by the
 * dispatch services registered under their apps' numbers, and non-preset ones by the
 * ISkillRunnableExtPlugin. Each test builds skills with skill(), may set a marker with marker(),
 * calls run(), then reads rows back through records() and markers().
 */
package kd.fi.fatvs.business.skill.task;

import static kd.fi.fatvs.Records.clear;
import static kd.fi.fatvs.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fatvs.common.utils.DateUtils;
import kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunExtResult;

class SkillRuntimeDataPullTaskTest {

    /**
     * Saved anew for each test, because JUnit makes one instance per test method; every skill
     * built in that test points at this employee and this office.
     */
    private final DynamicObject employee = save("fatvs_employee");

    private final DynamicObject office = save("fatvs_office");

    @BeforeAll
    static void registerServices() {
        // Handlers are keyed by app number, and each one reads the SkillRunContext JSON that the
        // task passes as the first argument.
        ServiceLookup.register("test_ok", (DispatchService) (factory, service, method, args) -> answer(args, 5));
        // Gives an index value the save cannot store, so this skill's pull fails.
        ServiceLookup.register("test_bad", (DispatchService) (factory, service, method, args) -> answer(args, new Object()));
    }

    /** 23 runs of which 3 failed in the asked window; "other" is no index of the skill. */
    private static SkillRunResult answer(Object[] args, Object indexValue) {
        // From 23 runs with 3 failures, a skill with laborefficiency 8 gets (23 − 3) / 8 = 2.5 as
        // peoplework, which is the value checked below.
        SkillRunResult result = SerializationUtils.fromJsonString((String) args[0], SkillRunContext.class).getSkillResult();
        result.setTotalCount(23);
        result.setFailCount(3);
        result.setData(Map.of("idx", indexValue, "other", 6));
        return result;
    }

    @BeforeEach
    void clean() {
        // Employee, office and app rows are not cleared here; each test saves its own.
        clear("fatvs_skill", "fatvs_skillindex", "fatvs_skill_runtimedata", "fatvs_skill_runtimeflag", "fatvs_alarmmessage");
    }

    @Test
    void newSkillPullsTodayAndOldAlarmsGo() {
        // An alarm message with status "1" that exists before the run; the last assertion expects
        // it to be gone.
        save("fatvs_alarmmessage", "alarmstatus", "1");
        DynamicObject skill = skill("test_ok");
        // Taken before the run so that the window's end can be bounded on both sides.
        Date before = new Date();
        run();

        DynamicObjectCollection records = records(skill);
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        // With no marker, the only window starts at midnight today.
        assertEquals(DateUtils.getFirstDayTime(before, 0), record.getDate("begintime"));
        assertTrue(!record.getDate("endtime").before(before) && !record.getDate("endtime").after(new Date()));
        // 2.5 comes from (23 − 3) / 8. The savemoney is 200 per unit of peoplework here (2.5 × 200
        // = 500), the same rate the plugin test gives for 2 → 400.
        assertEquals(0, new BigDecimal("2.5").compareTo(record.getBigDecimal("peoplework")));
        assertEquals(0, new BigDecimal("500").compareTo(record.getBigDecimal("savemoney")));
        // Only the skill's index idx is kept; "other" is dropped.
        assertEquals("{\"idx\":5}", record.getString("data"));
        // The marker becomes the end of the window just saved.
        assertEquals(List.of(record.getDate("endtime")), markers(skill));
        assertTrue(QueryServiceHelper.query("fatvs_alarmmessage", "id", null).isEmpty());
    }

    @Test
    void oneWindowADaySinceTheMarkerUpToNow() {
        Date now = new Date();
        DynamicObject midnight = skill("test_ok");
        // Offsets count days back, so 2 is the day before yesterday. Three windows follow: the
        // rest of that day, all of yesterday, and today up to now.
        marker(midnight, DateUtils.getFirstDayTime(now, 2));
        // Later in its day than now is in today: today's window must still come.
        DynamicObject late = skill("test_ok");
        marker(late, DateUtils.getLastDayTime(now, 2));
        run();

        for (DynamicObject skill : List.of(midnight, late)) {
            DynamicObjectCollection records = records(skill);
            // Both markers must give the same three rows. The first ends at the close of the
            // marker's day, the middle one is all of yesterday, and the last starts at midnight
            // today.
            assertEquals(3, records.size());
            assertEquals(List.of(DateUtils.getFirstDayTime(now, 1), DateUtils.getFirstDayTime(now, 0)),
                List.of(records.get(1).getDate("begintime"), records.get(2).getDate("begintime")));
            assertEquals(List.of(DateUtils.getLastDayTime(now, 2), DateUtils.getLastDayTime(now, 1)),
                List.of(records.get(0).getDate("endtime"), records.get(1).getDate("endtime")));
            assertEquals(List.of(records.get(2).getDate("endtime")), markers(skill));
        }
    }

    @Test
    void secondAppAnswersWhenTheFirstHasNoService() {
        // test_none has no registered service, so only the second app can answer.
        DynamicObject skill = skill("test_none,test_ok");
        run();
        assertEquals(1, records(skill).size());
    }

    @Test
    void skillsThatCannotBePulledSaveNothing() {
        // Zero labor efficiency, a blank classpath, no app at all, and a disabled skill: each must
        // be skipped without a record or a marker.
        List<DynamicObject> skills = List.of(skill("test_ok", "laborefficiency", BigDecimal.ZERO),
            skill("test_ok", "classpath", " "), skill(""), skill("test_ok", "enable", "0"));
        run();
        for (DynamicObject skill : skills) {
            assertTrue(records(skill).isEmpty());
            assertTrue(markers(skill).isEmpty());
        }
    }

    @Test
    void failedSaveKeepsNothingOfThatSkillAndTheNextIsPulled() {
        // The failing skill is created before the next one, so the next skill shows that one
        // failure does not stop the run.
        DynamicObject failing = skill("test_bad");
        DynamicObject next = skill("test_ok");
        run();
        assertTrue(records(failing).isEmpty());
        assertTrue(markers(failing).isEmpty());
        assertEquals(1, records(next).size());
    }

    @Test
    void nonPresetSkillPullsThroughThePlugin() {
        Date now = new Date();
        // preset false and a null classpath send this skill to the plugin instead of a service.
        DynamicObject skill = skill("", "preset", false, "classpath", null);
        marker(skill, DateUtils.getFirstDayTime(now, 1));
        // No plugin is registered yet, so nothing is saved and the marker stays where it was.
        run();
        assertTrue(records(skill).isEmpty());
        assertEquals(List.of(DateUtils.getFirstDayTime(now, 1)), markers(skill));

        PluginProxy.register(ISkillRunnableExtPlugin.class, context -> {
            // Nothing in yesterday's window; today's must still be pulled.
            if (context.getStartTime().before(DateUtils.getFirstDayTime(now, 0))) {
                return List.of();
            }
            SkillRunExtResult result = new SkillRunExtResult();
            result.setStartTime(context.getStartTime());
            result.setEndTime(context.getEndTime());
            result.setTotalCount(17);
            result.setFailCount(1);
            result.setData(Map.of("idx", 2, "other", 3));
            // The null entry must not become a row.
            return Arrays.asList(result, null);
        });
        run();
        DynamicObjectCollection records = records(skill);
        assertEquals(1, records.size());
        assertEquals(DateUtils.getFirstDayTime(now, 0), records.get(0).getDate("begintime"));
        // (17 − 1) / 8 = 2 peoplework and 2 × 200 = 400 savemoney, the same rates as on the
        // service path.
        assertEquals(0, new BigDecimal("2").compareTo(records.get(0).getBigDecimal("peoplework")));
        assertEquals(0, new BigDecimal("400").compareTo(records.get(0).getBigDecimal("savemoney")));
        assertEquals("{\"idx\":2}", records.get(0).getString("data"));
    }

    /** A preset skill pulled from the apps named in appNumbers, with index "idx"; overrides replace fields. */
    private DynamicObject skill(String appNumbers, Object... overrides) {
        Object[] defaults = {"number", "S", "employee", employee, "office", office, "enable", "1", "preset", true,
            "classpath", "test.Skill", "laborefficiency", new BigDecimal("8"), "laborcost", new BigDecimal("4350")};
        DynamicObject skill = save("fatvs_skill", Stream.concat(Arrays.stream(defaults), Arrays.stream(overrides)).toArray());
        // An empty appNumbers splits into one empty string, which is skipped, so skill("") has no
        // app.
        for (String number : appNumbers.split(",")) {
            if (!number.isEmpty()) {
                DynamicObject app = new DynamicObject("mulbelongapp");
                app.set("fbasedataid", save("app", "number", number));
                skill.getDynamicObjectCollection("mulbelongapp").add(app);
            }
        }
        // Saved again so that the stored skill holds the app entries added after the first save.
        BusinessDataWriter.save(new DynamicObject[] {skill});
        // Gives every skill the single index "idx" that the answers fill.
        save("fatvs_skillindex", "skill", skill, "number", "idx");
        return skill;
    }

    private static void marker(DynamicObject skill, Date latestTime) {
        // Number "S" matches the default skill number.
        save("fatvs_skill_runtimeflag", "skill", skill, "number", "S", "latesttime", latestTime);
    }

    private static void run() {
        // Runs the task with the current context and no parameters.
        new SkillRuntimeDataPullTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static DynamicObjectCollection records(DynamicObject skill) {
        // Sorted by begin time so that the windows can be checked by position.
        return QueryServiceHelper.query("fatvs_skill_runtimedata", "begintime,endtime,peoplework,savemoney,data",
            new QFilter("skill", "=", skill.getLong("id")).toArray(), "begintime asc", -1);
    }

    private static List<Date> markers(DynamicObject skill) {
        return QueryServiceHelper.query("fatvs_skill_runtimeflag", "latesttime",
            new QFilter("skill", "=", skill.getLong("id")).toArray()).stream()
            .map(row -> row.getDate("latesttime")).collect(Collectors.toList());
    }
}
