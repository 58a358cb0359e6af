/*
 * Pins down what EmployeeDetailHelper returns for an employee's skills, skill flags, latest
 * runtime records and summed run data, using records saved into the in-memory store. Each test
 * first clears the skill, flag and runtime tables and then saves only the rows it needs, so the
 * counts and orders in the assertions come from those rows alone. Employees are not cleared, and
 * each test instance saves its own employee, so the queries scoped to employeeId see only that
 * instance's rows.
 */
package kd.fi.fatvs.business.employee.helper;

import static kd.fi.fatvs.Records.clear;
import static kd.fi.fatvs.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class EmployeeDetailHelperTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final DynamicObject employee = save("fatvs_employee", "name", "A");

    private final long employeeId = employee.getLong("id");

    @BeforeEach
    void clean() {
        clear("fatvs_skill", "fatvs_skillflag", "fatvs_skill_runtimedata");
    }

    @Test
    void employeeSkillsByDistributeStatus() {
        // Four skills: distributed and locked, distributed and unlocked, undistributed with a
        // flag, and one of another employee that must never appear.
        long locked = save("fatvs_skill", "employee", employee, "distributestatus", "1", "unlockstatus", false).getLong("id");
        long unlocked = save("fatvs_skill", "employee", employee, "distributestatus", "1", "unlockstatus", true,
            "unlocktime", new Date()).getLong("id");
        long waiting = save("fatvs_skill", "employee", employee, "distributestatus", "0", "unlockstatus", true,
            "unlocktime", new Date(), "skillflag", save("fatvs_skillflag")).getLong("id");
        save("fatvs_skill", "employee", save("fatvs_employee"), "distributestatus", "1", "unlockstatus", true);

        // A limit of 1 keeps the unlocked skill, which shows that unlocked skills sort first.
        assertEquals(List.of(unlocked), ids(EmployeeDetailHelper.getEmployAllTech(1, employeeId)));
        // Even with room for 5 the undistributed skill is left out, and the locked one follows the
        // unlocked one.
        assertEquals(List.of(unlocked, locked), ids(EmployeeDetailHelper.getEmployAllTech(5, employeeId)));

        // The form without a limit ignores distribute status and includes the unlock time.
        DynamicObjectCollection all = EmployeeDetailHelper.getEmployAllTech(employeeId);
        assertEquals(Set.of(locked, unlocked, waiting), Set.copyOf(ids(all)));
        assertNotNull(all.stream().filter(row -> row.getLong("id") == waiting).findFirst().get().getDate("unlocktime"));

        // Filtering on status "0" leaves only the waiting skill, keyed by its id, with its skill
        // flag loaded.
        Map<Object, DynamicObject> loaded = EmployeeDetailHelper.getEmployAllTechLoad(employeeId, "0");
        assertEquals(Set.of(waiting), loaded.keySet());
        assertNotNull(loaded.get(waiting).getDynamicObject("skillflag"));
    }

    @Test
    void skillFlagsById() {
        long flag = save("fatvs_skillflag").getLong("id");
        save("fatvs_skillflag");

        // The missing id -1 yields no key.
        assertEquals(Set.of(flag), EmployeeDetailHelper.getSkillFlag(Set.of(flag, -1L)).keySet());
    }

    @Test
    void latestRuntimeRecordOfEachSkill() {
        DynamicObject skill = save("fatvs_skill");
        DynamicObject idle = save("fatvs_skill");
        // Two records a day apart; only the later one is returned for the skill, and the skill
        // with no records gets no key.
        save("fatvs_skill_runtimedata", "skill", skill, "begintime", new Date(System.currentTimeMillis() - DAY));
        long latest = save("fatvs_skill_runtimedata", "skill", skill, "begintime", new Date()).getLong("id");

        Map<Long, List<DynamicObject>> data = EmployeeDetailHelper.getSkillOperationData(
            Set.of(skill.getLong("id"), idle.getLong("id")));

        assertEquals(Set.of(skill.getLong("id")), data.keySet());
        assertEquals(List.of(latest), ids(data.get(skill.getLong("id"))));
        // Null and empty id sets both give an empty map.
        assertTrue(EmployeeDetailHelper.getSkillOperationData(null).isEmpty());
        assertTrue(EmployeeDetailHelper.getSkillOperationData(Set.of()).isEmpty());
    }

    @Test
    void runDataSumsInHalfOpenRangeAndPerEmployee() {
        // The window is [start, start + 5 days): the run at end and the one a millisecond before
        // start fall outside it.
        Date start = new Date(System.currentTimeMillis() - 10 * DAY);
        Date end = new Date(start.getTime() + 5 * DAY);
        DynamicObject other = save("fatvs_employee");
        runtime(employee, start, 10, "1.5", "100");
        runtime(other, new Date(start.getTime() + DAY), 5, "2", "50");
        runtime(employee, end, 100, "10", "1000");
        runtime(employee, new Date(start.getTime() - 1), 1000, "100", "10000");

        // All employees: 10 + 5 = 15 runs, 1.5 + 2 = 3.5 person-days and 100 + 50 = 150 money.
        assertSums(EmployeeDetailHelper.getEmployAllRunData(start, end), "15", "3.5", "150");
        // Only this employee: just the single run at start.
        assertSums(EmployeeDetailHelper.getEmployAllRunData(start, end, employeeId), "10", "1.5", "100");
        // No window: 10 + 100 + 1000 = 1110, 1.5 + 10 + 100 = 111.5 and 100 + 1000 + 10000 =
        // 11100; the other employee's run is left out.
        assertSums(EmployeeDetailHelper.getEmployAllRunData(employeeId), "1110", "111.5", "11100");
    }

    private static void runtime(DynamicObject employee, Date begin, int total, String peopleWork, String saveMoney) {
        save("fatvs_skill_runtimedata", "employee", employee, "begintime", begin, "totalcount", total,
            "peoplework", new BigDecimal(peopleWork), "savemoney", new BigDecimal(saveMoney));
    }

    /**
     * Sums come back as a single row; compareTo ignores scale, so 3.50 matches 3.5.
     */
    private static void assertSums(DynamicObjectCollection rows, String total, String peopleWork, String saveMoney) {
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(0, new BigDecimal(total).compareTo(row.getBigDecimal("totalcount")));
        assertEquals(0, new BigDecimal(peopleWork).compareTo(row.getBigDecimal("peoplework")));
        assertEquals(0, new BigDecimal(saveMoney).compareTo(row.getBigDecimal("savemoney")));
    }

    /**
     * Keeps row order so that list assertions check the ordering too.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
