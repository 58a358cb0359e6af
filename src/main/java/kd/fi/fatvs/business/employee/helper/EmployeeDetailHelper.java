/*
 * Reads an employee's skills and skill runtime records from fatvs_skill and
 * fatvs_skill_runtimedata for a detail page, using stateless static queries. Some methods return
 * plain query rows, and others load full objects through BusinessDataServiceHelper's cache, keyed
 * by id. The run-data overloads each return one row holding the sums of totalcount, peoplework and
 * savemoney. No method relies on another being called first.
 */
package kd.fi.fatvs.business.employee.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 员工详情页数据服务
 *
 */
public class EmployeeDetailHelper {
    /**
     * Returns at most limit skills of the employee whose distributestatus is "1", ordered so that
     * higher unlockstatus values come first.
     */
    public static DynamicObjectCollection getEmployAllTech(int limit, long employee_id) {
        QFilter qFilter = new QFilter("employee", "=", employee_id);
        qFilter.and("distributestatus", "=", "1");
        return QueryServiceHelper.query("fatvs_skill", "id,unlockstatus,name,description,distributestatus", qFilter.toArray(),
                "unlockstatus desc", limit);
    }

    @SdkDeprecated
    public static Map<Object, DynamicObject> getSkillFlag(Set<Long> ids) {
        // The returned map is keyed by the loaded objects' ids, so an id with no matching record
        // has no entry.
        QFilter qFilter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache("fatvs_skillflag", qFilter.toArray());
    }

    public static Map<Long, List<DynamicObject>> getSkillOperationData(Set<Object> ids) {
        // A null or empty set returns an empty map without running any query.
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>();
        }
        QFilter qFilter = new QFilter("skill", "in", ids);
        Map<Object,Object> skillAndDataIdMap = new HashMap<>(ids.size());
        // keep only the latest runtime data id per skill (rows are ordered by begintime desc)
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            EmployeeDetailHelper.class + ".getSkillOperationData()", "fatvs_skill_runtimedata",
                "id,skill,begintime", qFilter.toArray(), "begintime desc")) {
            int skillSize = ids.size();
            int size=0;
            for (Row row : dataSet) {
                // Stops once every requested skill has an id, so older rows are never read. For
                // example, ids {1,2} with rows (skill 1, id 10), (skill 1, id 9), (skill 2, id 20)
                // gives {1=10, 2=20}.
                if(size == skillSize){
                    break;
                }
                if(skillAndDataIdMap.containsKey(row.get("skill"))){
                    continue;
                }
                skillAndDataIdMap.put(row.get("skill"),row.get("id"));
                size++;
            }
        }
        // Skills with no runtime data get no entry. If no skill has any, an empty map is returned
        // before the second load.
        if (skillAndDataIdMap.isEmpty()) {
            return new HashMap<>();
        }
        qFilter = new QFilter("id", "in", skillAndDataIdMap.values());
        Map<Object, DynamicObject> dynamicObjectMap  = BusinessDataServiceHelper.loadFromCache("fatvs_skill_runtimedata", qFilter.toArray());
        Collection<DynamicObject> values = dynamicObjectMap.values();
        if (CollectionUtils.isEmpty(values)) {
            return new HashMap<>();
        }
        // Groups by skill_id, so each list holds one object: the latest record of that skill. In
        // the example above the result is {1=[record 10], 2=[record 20]}.
        return values.stream().collect(Collectors.groupingBy(dy -> dy.getLong("skill_id")));
    }

    /**
     * Unlike the limited overload, returns every skill of the employee whatever its
     * distributestatus, and also returns unlocktime.
     */
    @SdkDeprecated
    public static DynamicObjectCollection getEmployAllTech(long employee_id) {
        QFilter qFilter = new QFilter("employee", "=", employee_id);
        return QueryServiceHelper.query("fatvs_skill", "id,unlockstatus,name,description,distributestatus,unlocktime",
                qFilter.toArray());
    }

    /**
     * Loads full skill objects, including skillflag and picturefield, for the given
     * distributestatus, keyed by id and ordered by unlockstatus descending.
     */
    @SdkDeprecated
    public static Map<Object, DynamicObject> getEmployAllTechLoad(long employee_id, String distributestatus) {
        QFilter qFilter = new QFilter("employee", "=", employee_id);
        qFilter.and("distributestatus", "=", distributestatus);
        return BusinessDataServiceHelper.loadFromCache("fatvs_skill",
                "id,unlockstatus,name,description,distributestatus,unlocktime,skillflag,picturefield", qFilter.toArray(),
                "unlockstatus desc");
    }

    @SdkDeprecated
    public static DynamicObjectCollection getEmployAllRunData(Date start, Date end) {
        // The range is half-open: a begintime equal to start is counted, and one equal to end is
        // not. The sums cover all employees, so the result is one aggregate row.
        QFilter timeFil = QFilter.of("begintime >= ? and begintime < ?", new Object[] {start, end});
        return QueryServiceHelper.query("fatvs_skill_runtimedata",
                "sum(totalcount) totalcount,sum(peoplework) peoplework,sum(savemoney) savemoney", timeFil.toArray());
    }

    @SdkDeprecated
    public static DynamicObjectCollection getEmployAllRunData(Date start, Date end, long employee_id) {
        QFilter timeFil = QFilter.of("begintime >= ? and begintime < ?", new Object[] {start, end});
        // Uses the same half-open range as the overload above, limited to one employee.
        timeFil.and("employee", "=", employee_id);
        return QueryServiceHelper.query("fatvs_skill_runtimedata",
                "sum(totalcount) totalcount,sum(peoplework) peoplework,sum(savemoney) savemoney", timeFil.toArray());
    }

    @SdkDeprecated
    public static DynamicObjectCollection getEmployAllRunData(long employee_id) {
        // Sums every runtime record of the employee, with no time bound.
        QFilter qFilter = new QFilter("employee", "=", employee_id);
        return QueryServiceHelper.query("fatvs_skill_runtimedata",
                "sum(totalcount) totalcount,sum(peoplework) peoplework,sum(savemoney) savemoney", qFilter.toArray());
    }

}
