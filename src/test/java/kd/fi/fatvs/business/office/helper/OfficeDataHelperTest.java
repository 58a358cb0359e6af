/*
 * Checks what OfficeDataHelper builds for the virtual office page and for the star employee,
 * against records saved fresh before each test. officePage reads two offices with their employees,
 * skills, runtime records and alarms, first without a date range and then with one, and checks
 * order, figures, avatars and the per-employee texts. The star test shows that the star is
 * computed from last month's records and then kept in the distributed cache until that key is
 * cleared. The last test checks the largest seqshow, which is 0 when there are no offices.
 */
package kd.fi.fatvs.business.office.helper;

import static kd.fi.fatvs.Records.clear;
import static kd.fi.fatvs.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.office.dto.OfficeDTO;
import kd.fi.fatvs.business.office.dto.OfficeEmployeeDO;
import kd.fi.fatvs.business.office.dto.OfficeInfoDO;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.common.utils.DateUtils;

class OfficeDataHelperTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeEach
    void clean() {
        clear("fatvs_office", "fatvs_employee", "fatvs_skill", "fatvs_skill_runtimedata", "fatvs_warndetail",
            "fatvs_alarmmessage");
    }

    @Test
    void officePage() {
        // t0 is 30 days back, so every dated record lies in the past.
        Date t0 = new Date(System.currentTimeMillis() - 30 * DAY);
        // Saved out of order, so the expected order must come from seqshow, 1 before 11.
        DynamicObject second = save("fatvs_office", "name", "B", "seqshow", 11);
        DynamicObject first = save("fatvs_office", "name", "A", "seqshow", 1);
        // A usertype "0" employee whose image path starts with web/.
        DynamicObject builtIn = save("fatvs_employee", "name", "E1", "position", save("position", "name", "P"),
            "image", "web/images/a.png", "office", first, "usertype", "0", "entrystatus", "1");
        DynamicObject star = save("fatvs_employee", "name", "E2", "image", "img/b.png", "office", first,
            "usertype", "1", "entrystatus", "1");
        // entrystatus "0", so the second office lists no employees.
        save("fatvs_employee", "name", "E3", "office", second, "entrystatus", "0");
        // Two unlocked skills out of three give the office its "2/3".
        save("fatvs_skill", "office", first, "unlockstatus", true, "unlocktime", t0);
        save("fatvs_skill", "office", first, "unlockstatus", true, "unlocktime", new Date(t0.getTime() + 5 * DAY));
        save("fatvs_skill", "office", first, "unlockstatus", false);
        runtime(first, builtIn, new Date(t0.getTime() + DAY), "2.5", "1000");
        runtime(first, builtIn, new Date(t0.getTime() + 20 * DAY), "1", "400");
        runtime(first, star, new Date(t0.getTime() + DAY), "3", "1200");
        // A run with no employee; the office totals are 2.5 + 1 + 3 = 6.5 person-days and 1000 +
        // 400 + 1200 = 2600, so this run's 100 and 40000 are not counted.
        runtime(first, null, new Date(t0.getTime() + DAY), "100", "40000");
        // Only the alarm with status "1" makes its employee's warn flag true.
        save("fatvs_alarmmessage", "alarmstatus", "1",
            "warndetailid", save("fatvs_warndetail", "employee", builtIn).getLong("id"));
        save("fatvs_alarmmessage", "alarmstatus", "0",
            "warndetailid", save("fatvs_warndetail", "employee", star).getLong("id"));
        // The star is read from the cache, so this put decides which employee is marked.
        FatvsDistributeCache.put("fatvs_employee_star", star.getLong("id"));

        List<OfficeDTO> offices = OfficeDataHelper.queryOfficeData();
        assertEquals(List.of(first.getLong("id"), second.getLong("id")),
            offices.stream().map(OfficeDTO::getIdLong).collect(Collectors.toList()));
        // imgUrl is "2" for the second office although its seqshow is 11.
        assertEquals(List.of("1", "2"), offices.stream().map(OfficeDTO::getImgUrl).collect(Collectors.toList()));

        OfficeDTO empty = offices.get(1);
        // An office without active employees gets status "0", zero figures with units and an empty
        // employee list.
        assertEquals("0", empty.getStatus());
        assertFigures(empty.getInfo(), "0", "0人天", "0元");
        assertTrue(empty.getInfo().getEmployee().isEmpty());

        OfficeInfoDO info = offices.get(0).getInfo();
        assertFigures(info, "2/3", "6.5人天", "2600元");
        List<OfficeEmployeeDO> employees = info.getEmployee();
        // The star comes first although the built-in employee was saved first.
        assertEquals(List.of(star.getLong("id"), builtIn.getLong("id")),
            employees.stream().map(OfficeEmployeeDO::getIdLong).collect(Collectors.toList()));
        OfficeEmployeeDO starDO = employees.get(0);
        assertTrue(starDO.isStar());
        assertFalse(starDO.isWarn());
        // A usertype "1" image path is passed to getImageFullUrl unchanged.
        assertEquals(UrlService.getImageFullUrl("img/b.png"), starDO.getAvatar());
        assertEquals("约节约人效3人天", starDO.getSaveEfficiency());
        OfficeEmployeeDO builtInDO = employees.get(1);
        assertTrue(builtInDO.isWarn());
        assertEquals("P", builtInDO.getPosition());
        // For usertype "0" the web prefix is dropped and the rest is appended to the tenant's
        // domain context URL.
        assertEquals(UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + "/images/a.png",
            builtInDO.getAvatar());
        // 2.5 + 1 = 3.5 person-days and 1000 + 400 = 1400 money over the built-in employee's two
        // runs.
        assertEquals("约节约人效3.5人天", builtInDO.getSaveEfficiency());
        assertEquals("约节约资金1400元", builtInDO.getSaveEconomy());

        // Strict bounds for unlocks; runs must lie inside the range.
        OfficeDTO ranged = OfficeDataHelper.queryOfficeData(t0, new Date(t0.getTime() + 10 * DAY)).get(0);
        // From t0 to t0 + 10 days only the unlock at t0 + 5 days counts, giving "1/3"; the run at
        // t0 + 20 days drops out, leaving 2.5 + 3 = 5.5 and 1000 + 1200 = 2200.
        assertFigures(ranged.getInfo(), "1/3", "5.5人天", "2200元");
        // The built-in employee keeps only the 2.5 run.
        assertEquals("约节约人效2.5人天", ranged.getInfo().getEmployee().get(1).getSaveEfficiency());
    }

    @Test
    void starEmployeeOfLastMonthIsCached() {
        // Clears the cached star so that the next read computes it.
        DistributeCache.put("fatvs_employee_star", null, 0);
        // With no records the star is 0, and that 0 is cached.
        assertEquals(0L, OfficeDataHelper.getStarEmployeeFromCache());

        Date lastMonth = DateUtils.getFirstMonthDay(new Date(), 1);
        DynamicObject office = save("fatvs_office");
        DynamicObject a = save("fatvs_employee");
        DynamicObject b = save("fatvs_employee");
        // a has 100 on the first day of last month and b has 200 on its last day; a's 5000 runs
        // this month and a millisecond before last month fall outside.
        runtime(office, a, lastMonth, "5", "100");
        runtime(office, b, DateUtils.getLastMonthDay(new Date(), 1), "5", "200");
        runtime(office, a, DateUtils.getFirstMonthDay(new Date(), 0), "50", "5000");
        runtime(office, a, new Date(lastMonth.getTime() - 1), "50", "5000");
        // Still 0, because the cached value wins over the new records.
        assertEquals(0L, OfficeDataHelper.getStarEmployeeFromCache());

        DistributeCache.put("fatvs_employee_star", null, 0);
        // Once the cache is cleared, b's savemoney of 200 beats a's 100 at equal person-days.
        assertEquals(b.getLong("id"), OfficeDataHelper.getStarEmployeeFromCache());
        clear("fatvs_skill_runtimedata");
        // The computed star stays cached after the records are deleted.
        assertEquals(b.getLong("id"), OfficeDataHelper.getStarEmployeeFromCache());
    }

    @Test
    void maxSeqShow() {
        // With no offices the largest seqshow is 0.
        assertEquals(0, OfficeDataHelper.getMaxSeqShow());
        save("fatvs_office", "seqshow", 3);
        save("fatvs_office", "seqshow", 7);
        save("fatvs_office", "seqshow", 5);
        assertEquals(7, OfficeDataHelper.getMaxSeqShow());
    }

    /**
     * Each run ends an hour after it begins, so a run that starts inside the range also ends
     * inside it.
     */
    private static void runtime(DynamicObject office, DynamicObject employee, Date begin, String peopleWork, String saveMoney) {
        save("fatvs_skill_runtimedata", "office", office, "employee", employee, "begintime", begin,
            "endtime", new Date(begin.getTime() + 60 * 60 * 1000), "peoplework", new BigDecimal(peopleWork),
            "savemoney", new BigDecimal(saveMoney));
    }

    /**
     * Each figure is a map, and only its "value" entry is checked.
     */
    private static void assertFigures(OfficeInfoDO info, String unlocked, String efficiency, String economy) {
        assertEquals(unlocked, info.getUnlockSkill().get("value"));
        assertEquals(efficiency, info.getSaveAllEfficiency().get("value"));
        assertEquals(economy, info.getSaveAllEconomy().get("value"));
    }
}
