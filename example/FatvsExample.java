/*
 * Starts the jobs as the platform would: puts a few offices, employees, apps and skills into the
 * in-memory stand-in, registers one app service and one extension plugin, runs the pull task as
 * the scheduler does, and prints what the office and employee pages read.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.business.employee.helper.EmployeeDetailHelper;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.business.skill.task.SkillRuntimeDataPullTask;
import kd.fi.fatvs.common.utils.DateUtils;
import kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunExtResult;

public class FatvsExample {

    /**
     * Each step reads what the earlier ones saved, so the order matters: the skills and their
     * index must exist and both pull routes must be registered before the pull task runs, and the
     * pages are read only after it.
     */
    public static void main(String[] args) {
        // The seqshow values 1 and 2 set the offices' order on the office page, and
        // getMaxSeqShow() below reports the larger one, 2.
        DynamicObject east = save("fatvs_office", "name", "华东共享中心", "seqshow", 1);
        save("fatvs_office", "name", "华南共享中心", "seqshow", 2);
        DynamicObject position = save("position", "name", "应付会计");
        // Both listed employees have entrystatus "1", so the office page shows them; the usertype
        // "0" one has an image under web/images, like the built-in employee in
        // OfficeDataHelperTest, whose avatar is built from the tenant's domain URL, while usertype
        // "1" images go through UrlService.getImageFullUrl.
        DynamicObject jin = save("fatvs_employee", "name", "小金", "position", position, "image", "/web/images/avatar/jin.png",
            "office", east, "usertype", "0", "entrystatus", "1");
        DynamicObject die = save("fatvs_employee", "name", "小蝶", "position", position, "image", "avatar/die.png",
            "office", east, "usertype", "1", "entrystatus", "1");
        // With entrystatus "0" this employee is left off the office page's employee list.
        save("fatvs_employee", "name", "小财", "position", position, "office", east, "usertype", "1", "entrystatus", "0");
        DynamicObject flag = save("fatvs_skillflag", "name", "热门");

        // Built with record rather than save, so its app entries can be added before the single
        // save below. Cost 8700 over 21.75 days is 400 per person-day: a pull with 276 successes
        // gives 276 / 40 = 6.90 person-days and 6.90 * 400 = 2760.00 saved.
        DynamicObject invoiceCheck = record("fatvs_skill", "number", "SK001", "name", "发票查验", "description", "查验进项发票真伪",
            "employee", jin, "office", east, "distributestatus", "1", "unlockstatus", true, "unlocktime", new Date(),
            "skillflag", flag, "enable", "1", "preset", true, "classpath", "fatvs.skill.InvoiceCheckSkill",
            "laborefficiency", new BigDecimal("40"), "laborcost", new BigDecimal("8700"));
        for (String appNumber : new String[] {"fi_ap", "fi_ar"}) {
            // Each mulbelongapp entry row points through fbasedataid at a saved app; fi_ap goes in
            // first, and it is the app whose service is registered below.
            DynamicObject app = record("mulbelongapp", "fbasedataid", save("app", "number", appNumber));
            invoiceCheck.getDynamicObjectCollection("mulbelongapp").add(app);
        }
        BusinessDataWriter.save(new DynamicObject[] {invoiceCheck});
        // Not preset and with an empty classpath, so it takes the extension plugin route that
        // ISkillRunnableExtPlugin describes for non-preset skills; it is left locked, so the east
        // office has one of its two skills unlocked.
        DynamicObject reconcile = save("fatvs_skill", "number", "SK002", "name", "银行对账", "description", "银行流水与账簿对账",
            "employee", die, "office", east, "distributestatus", "1", "unlockstatus", false, "enable", "1", "preset", false,
            "classpath", "", "laborefficiency", new BigDecimal("30"), "laborcost", new BigDecimal("8700"));
        // Only data keys that match an index number of the skill are stored, so checkedCount is
        // kept and the service's "skill" key is dropped.
        save("fatvs_skillindex", "skill", invoiceCheck, "number", "checkedCount");

        // The first app's skill service: one invoice checked every five minutes of the window.
        ServiceLookup.register("fi_ap", (DispatchService) (factory, service, method, params) -> {
            // params[0] carries the context as JSON, so the result read from it is a new object,
            // and it must be returned for the figures to reach the caller.
            SkillRunContext context = SerializationUtils.fromJsonString((String) params[0], SkillRunContext.class);
            SkillRunResult result = context.getSkillResult();
            // Whole minutes of the window, by integer division; a one-day window gives 1440.
            long minutes = (context.getEndTime().getTime() - context.getStartTime().getTime()) / 60000;
            // For 1440 minutes: 1440 / 5 = 288 runs, and below, 1440 / 120 = 12 failures.
            result.setTotalCount((int) (minutes / 5));
            result.setFailCount((int) (minutes / 120));
            // checkedCount is the number of successes, 288 - 12 = 276 for a day.
            result.setData(Map.of("checkedCount", result.getTotalCount() - result.getFailCount(), "skill", context.getSkillNum()));
            return result;
        });
        // An extension plugin of another system: one bank line matched every ten minutes.
        PluginProxy.register(ISkillRunnableExtPlugin.class, context -> {
            // The cast holds only if the context was seeded with a SkillRunExtResult.
            SkillRunExtResult result = (SkillRunExtResult) context.getSkillResult();
            // 600000 ms is ten minutes, so a day gives 144 runs; with no failures that is 144 / 30
            // = 4.80 person-days and 4.80 * 400 = 1920.00 saved.
            result.setTotalCount((int) ((context.getEndTime().getTime() - context.getStartTime().getTime()) / 600000));
            // One result covers the whole window; by the extension point's contract an empty list
            // would save nothing.
            return List.of(result);
        });

        // Last month's record of the star employee, as an earlier pull would have left it.
        Date lastMonth = DateUtils.getFirstMonthDay(new Date(), 1);
        // Begins on the first day of last month and ends at 23:59:59.999 that same day; as the
        // only record of last month, its savemoney of 4000 makes die the star employee.
        save("fatvs_skill_runtimedata", "skill", reconcile, "employee", die, "office", east, "begintime", lastMonth,
            "endtime", DateUtils.getLastDayTime(lastMonth, 0), "totalcount", 300, "failcount", 0,
            "peoplework", new BigDecimal("10"), "savemoney", new BigDecimal("4000"));

        // Runs the pull once, with an empty parameter map.
        new SkillRuntimeDataPullTask().execute(RequestContext.get(), new HashMap<>());

        // The alarm message with alarmstatus "1", linked to jin through the warn detail id, marks
        // jin as warned on the office page; status "0" would not.
        DynamicObject warn = save("fatvs_warndetail", "employee", jin);
        save("fatvs_alarmmessage", "warndetailid", warn.getLong("id"), "alarmstatus", "1");

        long employee = jin.getLong("id");
        // An offset of 0 gives the start of this month and -1 the start of next month; the
        // run-data queries include begintime at the start and exclude it at the end.
        Date monthStart = DateUtils.getFirstMonthDay(new Date(), 0);
        Date nextMonthStart = DateUtils.getFirstMonthDay(new Date(), -1);
        print("queryOfficeData()", OfficeDataHelper.queryOfficeData());
        // Prints die's id unless the cache already holds a star from an earlier run within the
        // day, since a cached star is kept even when the records change.
        print("getStarEmployeeFromCache()", OfficeDataHelper.getStarEmployeeFromCache());
        print("getMaxSeqShow()", OfficeDataHelper.getMaxSeqShow());
        // Only jin's distributed skills, unlocked ones first, up to 5; the invoice check is jin's
        // only one.
        print("getEmployAllTech(5, employee)", EmployeeDetailHelper.getEmployAllTech(5, employee));
        // All of jin's skills whatever their distribute status, each with its unlocktime.
        print("getEmployAllTech(employee)", EmployeeDetailHelper.getEmployAllTech(employee));
        // A map from skill id to skill for distribute status "1", with skillflag loaded.
        print("getEmployAllTechLoad(employee, \"1\")", EmployeeDetailHelper.getEmployAllTechLoad(employee, "1"));
        // Flag ids that match no record are skipped.
        print("getSkillFlag", EmployeeDetailHelper.getSkillFlag(Set.of(flag.getLong("id"))));
        // The latest runtime record of each skill; a skill with no records gets no key.
        print("getSkillOperationData", EmployeeDetailHelper.getSkillOperationData(Set.of(invoiceCheck.getLong("id"))));
        // One row summing totalcount, peoplework and savemoney over all employees' runs this
        // month.
        print("getEmployAllRunData(this month)", EmployeeDetailHelper.getEmployAllRunData(monthStart, nextMonthStart));
        print("getEmployAllRunData(this month, employee)",
            EmployeeDetailHelper.getEmployAllRunData(monthStart, nextMonthStart, employee));
        // The same sums for jin over all time.
        print("getEmployAllRunData(employee)", EmployeeDetailHelper.getEmployAllRunData(employee));
    }

    /**
     * keyValues alternates names and values; an odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated name keeps the later value.
     */
    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = record(entity, keyValues);
        BusinessDataWriter.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * Results are printed as JSON by the platform serializer.
     */
    private static void print(String call, Object result) {
        System.out.println(call + ": " + SerializationUtils.toJsonString(result));
    }
}
