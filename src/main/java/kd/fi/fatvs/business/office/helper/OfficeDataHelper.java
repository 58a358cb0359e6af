/*
 * Builds the data for the virtual office page: every office becomes an OfficeDTO whose figures all
 * start at "0" and are then filled in step by step. The steps add active employees (with a star
 * flag and a warning flag), the unlocked-skill ratio, and office and per-employee totals of
 * peoplework and savemoney summed from skill runtime data. queryOfficeData fixes the order: DTOs
 * must exist before any step writes into them, and employee entries must exist before their
 * default savings text can be replaced. The star employee id is looked up once and then held in a
 * distributed cache, and getMaxSeqShow separately reports the highest display sequence.
 */
package kd.fi.fatvs.business.office.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.office.dto.OfficeDTO;
import kd.fi.fatvs.business.office.dto.OfficeEmployeeDO;
import kd.fi.fatvs.business.office.dto.OfficeInfoDO;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 虚拟办公室数据帮助类
 */
public class OfficeDataHelper {

    /** logger */
    private static final Log log = LogFactory.getLog(OfficeDataHelper.class);

    /**
     * 查询虚拟办公室基础信息，包括技能、员工、使用等信息
     *
     * @return 办公室信息
     */
    public static List<OfficeDTO> queryOfficeData(Date start, Date end) {
        // Returned unchanged when there are no offices, so callers get an empty list rather than
        // null.
        List<OfficeDTO> datas = new ArrayList<>(16);

        // 查询所有办公室基础信息
        Map<Object, DynamicObject> officeMap = getOffices();
        if (officeMap.isEmpty()) {
            return datas;
        }

        // Order matters: employees are added before the runtime totals, because
        // setEmployeeDetailInfo only updates employee entries that already exist in each DTO.
        datas = buildOfficeDTOList(officeMap);
        setEmployeeBaseInfo(datas, officeMap);
        // 设置技能解锁比率
        setSkillInfoWithDateRange(datas, officeMap, start, end);

        // The grouped runtime DataSet is copied so that the office totals and the per-employee
        // pass each read their own DataSet; try-with-resources closes both.
        try (DataSet queryDataSet = getSkillRundata(officeMap, start, end); DataSet skillRunData = queryDataSet.copy()) {
            setOfficeDetailInfo(datas, skillRunData);
            setEmployeeDetailInfo(datas, queryDataSet);
        }

        return datas;
    }

    public static List<OfficeDTO> queryOfficeData() {
        // Null dates turn off the date filters on skill unlocks and runtime data, so every record
        // counts.
        return queryOfficeData(null, null);
    }

    /**
     * 查询所有办公室数据
     *
     * @return 办公室列表
     */
    private static Map<Object, DynamicObject> getOffices() {
        // The always-true filter selects every office, and the rows are requested in ascending
        // seqshow order.
        QFilter allFil = QFilter.of("1=1");
        Map<Object, DynamicObject> officeMap = BusinessDataServiceHelper.loadFromCache(
            "fatvs_office", "id,name,seqshow", new QFilter[]{allFil}, "seqshow asc");
        if (CollectionUtils.isEmpty(officeMap)) {
            log.warn("officeMap is empty!");
            // Returns an empty map rather than null, so the isEmpty check in queryOfficeData ends
            // the query early.
            return new HashMap<>(0);
        }

        return officeMap;
    }

    private static void setEmployeeBaseInfo(List<OfficeDTO> datas, Map<Object, DynamicObject> officeMap) {
        QFilter officeIdsFil = new QFilter("office", "in", officeMap.keySet());
        Collection<DynamicObject> employeeList = getEmployeebyOfficeId(officeIdsFil);

        // Groups employees by office id so that setEmployeeBaseInfo can look up each DTO's staff
        // by its numeric id.
        Map<Long, List<DynamicObject>> employeeMap = employeeList.stream()
            .collect(Collectors.groupingBy(p -> p.getLong("office.id")));
        // 明星员工
        Long starEmployeeId = getStarEmployeeFromCache();
        log.info("starEmployeeId = " + starEmployeeId);

        Set<Long> alarmMessageEmployees = getAlarmMessageByEmployee(employeeList);
        // The star id and the warned-employee set are computed once here and shared by every
        // office in the loop.
        setEmployeeBaseInfo(datas, employeeMap, starEmployeeId, alarmMessageEmployees);
    }

    private static Set<Long> getAlarmMessageByEmployee(Collection<DynamicObject> employeeList) {
        // Built from the Class object's string form; the suffixes _1 and _2 keep the keys of the
        // two queries below distinct.
        String algoKey = OfficeDataHelper.class + ".getAlarmMessageByEmployee()";
        Set<Long> employees = new HashSet<>(8);
        if (CollectionUtils.isEmpty(employeeList)) {
            return employees;
        }
        Set<Long> employeeIds = new HashSet<>(8);
        for (DynamicObject dy : employeeList) {
            employeeIds.add(dy.getLong("id"));
        }
        if (employeeIds.isEmpty()) {
            return employees;
        }
        // 警告详情
        String selectAlarmMessage = "id aid,warndetailid,alarmstatus";
        String selectWarnDetail = "id wid,employee.id";

        // Only alarm messages with status "1" count, and the employee restriction is applied to
        // the warn details, not to the alarms.
        QFilter filter = new QFilter("alarmstatus", "=", "1");
        QFilter filter2 = new QFilter("employee", "in", employeeIds);

        try (DataSet alarmDataSet = QueryServiceHelper.queryDataSet(algoKey + "_1", "fatvs_alarmmessage", selectAlarmMessage,
            filter.toArray(), null);) {
            try (DataSet warnDataSet = QueryServiceHelper.queryDataSet(algoKey + "_2", "fatvs_warndetail", selectWarnDetail,
                filter2.toArray(), null);) {
                // A left join keeps every active alarm, so an alarm whose warn detail belongs to
                // another employee comes through with a null employee.id; the null and zero check
                // below drops those rows.
                try (DataSet finish = alarmDataSet.leftJoin(warnDataSet).on("warndetailid", "wid")
                    .select(alarmDataSet.getRowMeta().getFieldNames(), warnDataSet.getRowMeta().getFieldNames()).finish()) {
                    for (Row row : finish) {
                        Long employee = row.getLong("employee.id");
                        if (null != employee && employee != 0) {
                            employees.add(employee);
                        }
                    }

                    return employees;
                }
            }
        }
    }

    /**
     * 组装办公室页面数据
     *
     * @param officeMap 办公室信息
     * @return 办公室DTO列表
     */
    private static List<OfficeDTO> buildOfficeDTOList(Map<Object, DynamicObject> officeMap) {
        List<OfficeDTO> officeDTOList = new ArrayList<>(10);
        for (DynamicObject offDynObj : officeMap.values()) {
            OfficeDTO officeDTO = new OfficeDTO();
            // Index 0 is the first selected field, id, and it is stored as a string.
            officeDTO.setId(offDynObj.getLong(0) + "");
            officeDTO.setName(offDynObj.getLocaleString("name").getLocaleValue());
            officeDTO.setInfo(initOfficeInfoDo());

            Object seqShow = offDynObj.get("seqshow");
            // A missing seqshow counts as 1; a value that is not an integer makes parseInt throw.
            int seq = seqShow == null ? 1 : Integer.parseInt(String.valueOf(seqShow));
            // 设置图片ID
            officeDTO.setImgUrl(String.valueOf(((seq - 1) % 9) + 1));
            officeDTOList.add(officeDTO);
        }
        return officeDTOList;
    }

    /**
     * 初始化办公室信息
     *
     * @return 从前端展示的办公室信息类型
     */
    private static OfficeInfoDO initOfficeInfoDo() {
        // Every figure starts at "0", so offices without skills or runtime data still show values.
        // Later steps overwrite the "value" key of these same HashMaps.
        OfficeInfoDO infoDO = new OfficeInfoDO();

        Map<String, Object> unlockSkill = new HashMap<>(2);
        unlockSkill.put("name",
            ResManager.loadKDString("解锁技能", "OfficeDataHelper_0", "fi-fatvs-business", new Object[0]));
        unlockSkill.put("value", "0");
        infoDO.setUnlockSkill(unlockSkill);

        Map<String, Object> saveAllEfficiency = new HashMap<>(2);
        saveAllEfficiency.put("name",
            ResManager.loadKDString("约节约人效", "OfficeDataHelper_1", "fi-fatvs-business", new Object[0]));
        saveAllEfficiency.put("value",
            String.format(ResManager.loadKDString("%s人天", "OfficeDataHelper_7", "fi-fatvs-business", new Object[0]), "0"));
        infoDO.setSaveAllEfficiency(saveAllEfficiency);

        Map<String, Object> saveAllEconomy = new HashMap<>(2);
        saveAllEconomy.put("name",
            ResManager.loadKDString("约节约资金", "OfficeDataHelper_3", "fi-fatvs-business", new Object[0]));
        saveAllEconomy.put("value",
            String.format(ResManager.loadKDString("%s元", "OfficeDataHelper_8", "fi-fatvs-business", new Object[0]), "0"));
        infoDO.setSaveAllEconomy(saveAllEconomy);

        // Later steps append to this exact list in setEmployeeBaseInfo and look entries up in it
        // in setEmployeeDetailInfo.
        List<OfficeEmployeeDO> employee = new ArrayList<>(10);
        infoDO.setEmployee(employee);
        return infoDO;
    }

    /**
     * 根据办公室id查询技能列表
     *
     * @param officeIdsFil 办公室id过滤条件
     * @return 技能列表
     */
    private static Map<Long, List<DynamicObject>> getSkillByOfficeId(QFilter officeIdsFil) {
        Collection<DynamicObject> skillList = BusinessDataServiceHelper.loadFromCache(
            "fatvs_skill", "id,name,office.id,unlockstatus,unlocktime", new QFilter[]{officeIdsFil}).values();
        // Skills are grouped by owning office id so that each DTO can count its own skills.
        return skillList.stream().collect(Collectors.groupingBy(p -> p.getLong("office.id")));
    }

    /**
     * 根据办公室id查询员工信息
     *
     * @param officeIdsFil 办公室id过滤条件
     * @return 员工信息
     */
    private static Collection<DynamicObject> getEmployeebyOfficeId(QFilter officeIdsFil) {
        // Only employees whose entrystatus is "1" are loaded, so the star, warning and detail
        // steps never see any others.
        QFilter statusFil = new QFilter("entrystatus", "=", "1");
        return BusinessDataServiceHelper.loadFromCache("fatvs_employee",
            "id,name,position.name,image,office.id,usertype", new QFilter[]{officeIdsFil, statusFil}).values();
    }

    /**
     * 从缓存取明星员工，没有再从数据库查询。
     * 明星员工：产生工时最多的员工
     *
     * @return 明星员工id
     */
    @SdkDeprecated
    public static Long getStarEmployeeFromCache() {
        // A cached id, including a cached 0, is returned as-is without any new query.
        Long starEmployee = FatvsDistributeCache.get("fatvs_employee_star", Long.class);
        if (starEmployee != null) {
            return starEmployee;
        }

        Date now = new Date();
        // The window bounds come from DateUtils for month offset 1 relative to now.
        Date startTime = DateUtils.getFirstMonthDay(now, 1);
        Date endTime = DateUtils.getLastMonthDay(now, 1);
        QFilter timeFil = QFilter.of("begintime >= ? and begintime <= ?", startTime, endTime);

        String algoKey = OfficeDataHelper.class.getName() + ".getStarEmployeeLastMonth()";
        String selFields = String.join(",", "employee", "peoplework", "savemoney");
        Long starEmployeeId = 0L;

        try (DataSet skillRunData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill_runtimedata",
            selFields, new QFilter[] {timeFil}, null)) {
            // Sums per employee, sorts by total peoplework descending with savemoney as the
            // tie-breaker, and keeps one row. Example: A has 5 and 100, B has 5 and 200, so B
            // wins.
            try (DataSet dataGroup = skillRunData.groupBy(new String[] {"employee"}).sum("peoplework").sum("savemoney")
                .finish().orderBy(new String[] {"peoplework desc", "savemoney desc"}).top(1);) {
                if (dataGroup.hasNext()) {
                    starEmployeeId = dataGroup.next().getLong("employee");
                }
            }
        }

        // 0 is also cached when no row was found, so later calls skip the query for as long as the
        // cache entry lasts.
        FatvsDistributeCache.put("fatvs_employee_star", starEmployeeId);
        return starEmployeeId;
    }

    /**
     * 设置技能解锁信息
     *
     * @param officeDTOList 办公室列表dto
     * @param officeMap 所有办公室
     */
    private static void setSkillInfoWithDateRange(List<OfficeDTO> officeDTOList,
        Map<Object, DynamicObject> officeMap,
        Date start, Date end) {
        QFilter officeIdsFil = new QFilter("office", "in", officeMap.keySet());

        Map<Long, List<DynamicObject>> skillMap = getSkillByOfficeId(officeIdsFil);
        for (OfficeDTO officeDTO : officeDTOList) {
            // Offices without skills keep the default "0" value.
            List<DynamicObject> skills = skillMap.get(officeDTO.getIdLong());
            if (CollectionUtils.isEmpty(skills)) {
                continue;
            }

            int count = 0;
            // Both dates must be given; if only one is set, every unlocked skill counts. Example:
            // 5 skills, 3 unlocked, 2 unlocked inside the range gives "2/5".
            if (start != null && end != null) {
                count = (int) skills.stream()
                    .filter(dynamicObject -> dynamicObject.getBoolean("unlockstatus") && isInDateRange(start, end,
                        dynamicObject.getDate("unlocktime"))).count();
            } else {
                count = (int) skills.stream().filter(p -> p.getBoolean("unlockstatus")).count();
            }

            OfficeInfoDO infoDo = officeDTO.getInfo();
            Map<String, Object> unlockSkill = infoDo.getUnlockSkill();
            unlockSkill.put("value", count + "/" + skills.size());
        }
    }

    private static boolean isInDateRange(Date startDate, Date endDate, Date curDate) {
        // Both bounds are strict, so a skill unlocked exactly at start or at end is not counted.
        return curDate.after(startDate) && curDate.before(endDate);
    }

    /**
     * 设置办公室员工信息
     *
     * @param officeDTOList 办公室dto列表
     * @param employeeMap 办公室员工关系Map
     * @param starEmployeeId 明星员工id
     */
    private static void setEmployeeBaseInfo(List<OfficeDTO> officeDTOList, Map<Long, List<DynamicObject>> employeeMap,
        Long starEmployeeId, Set<Long> alarmMessageEmployees) {
        // The tenant's base URL is resolved once per call and used to prefix the built-in avatar
        // paths of all employees.
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        for (OfficeDTO officeDTO : officeDTOList) {
            List<DynamicObject> employees = employeeMap.get(officeDTO.getIdLong());
            if (CollectionUtils.isEmpty(employees)) {
                // Status "0" marks offices with no active employees; this method sets no status on
                // the others.
                officeDTO.setStatus("0");
                continue;
            }

            List<OfficeEmployeeDO> employeeDOList = officeDTO.getInfo().getEmployee();
            OfficeEmployeeDO starEmployeeDO = null;
            for (DynamicObject dynObj : employees) {
                OfficeEmployeeDO employeeDO = new OfficeEmployeeDO();
                Long employeeId = dynObj.getLong("id");
                employeeDO.setId(employeeId + "");
                employeeDO.setName(dynObj.getString("name"));
                // 是否是明星员工
                if (starEmployeeId.compareTo(employeeId) == 0) {
                    employeeDO.setStar(true);
                    starEmployeeDO = employeeDO;
                }

                employeeDO.setPosition(dynObj.getString("position.name"));

                String usertype = dynObj.getString("usertype");
                String imageUrl = dynObj.getString("image");
                // usertype为0时头像取网页内置图片路径，其余补全为完整图片地址
                if (!StringUtils.isEmpty(imageUrl)) {
                    if ("0".equals(usertype)) {
                        // Keeps the path from "/images" onward and prefixes the web URL. Example:
                        // "a/images/x.png" becomes webUrl + "/images/x.png". If "/images" is
                        // missing, indexOf returns -1, the max() clamps it to 0, and the whole
                        // path is appended.
                        imageUrl = webUrl + imageUrl.substring(Math.max(imageUrl.indexOf("/images"), 0));
                    } else if (!imageUrl.startsWith("http")) {
                        // Relative paths are expanded to full image URLs; values that already
                        // start with "http" are kept.
                        imageUrl = UrlService.getImageFullUrl(imageUrl);
                    }
                }

                employeeDO.setAvatar(imageUrl);

                // 默认为0
                employeeDO.setSaveEfficiency(String.format(
                    ResManager.loadKDString("约节约人效%s人天", "OfficeDataHelper_9", "fi-fatvs-business", new Object[0]), "0"));
                employeeDO.setSaveEconomy(String.format(
                    ResManager.loadKDString("约节约资金%s元", "OfficeDataHelper_10", "fi-fatvs-business", new Object[0]), "0"));
                employeeDO.setWarn(alarmMessageEmployees.contains(employeeId));

                employeeDOList.add(employeeDO);
            }

            // 明星员工放队列最前面
            if (starEmployeeDO != null) {
                // The star is swapped with the first entry rather than shifted, so the two trade
                // places and everyone else keeps their position. Example: [A, B, S, C] becomes [S,
                // B, A, C].
                int idx = employeeDOList.indexOf(starEmployeeDO);
                if (idx > 0) {
                    employeeDOList.set(idx, employeeDOList.get(0));
                    employeeDOList.set(0, starEmployeeDO);
                }
            }
        }
    }


    private static DataSet getSkillRundata(Map<Object, DynamicObject> officeMap, Date start, Date end) {
        String algoKey = OfficeDataHelper.class.getName() + ".getSkillRundata()";
        String selFields = String.join(",", "office","employee","peoplework","savemoney","begintime","endtime");
        QFilter officeIdsFil = new QFilter("office", "in", officeMap.keySet());
        // Runtime rows with no employee (id 0) are left out of both the office totals and the
        // employee totals.
        officeIdsFil.and("employee", "!=", 0);
        if (start != null && end != null) {
            // The whole run must lie inside the range: it must start at or after start and end at
            // or before end.
            officeIdsFil.and("begintime", ">=", start).and("endtime", "<=", end);
        }

        DataSet skillRunData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill_runtimedata", selFields,
            new QFilter[] {officeIdsFil}, null);

        // One row per (office, employee) pair holding the summed values; the caller owns the
        // returned DataSet and must close it.
        return skillRunData.groupBy(new String[] {"office","employee"}).sum("peoplework").sum("savemoney").finish();
    }

    /**
     * 组装办公室页面动态数据
     *
     * @param officeDTOList 办公室列表dto
     * @param skillRunData 技能工时和节约资金数据
     */
    private static void setOfficeDetailInfo(List<OfficeDTO> officeDTOList, DataSet skillRunData) {
        Map<Long, List<OfficeDTO>> officeDTOMap = officeDTOList.stream()
            .collect(Collectors.groupingBy(OfficeDTO::getIdLong));

        // Regroups the per-employee rows by office to get office totals. Example: two employees
        // with 2 and 3 give 5.
        try (DataSet dataGroupByOff = skillRunData.groupBy(new String[] {"office"}).sum("peoplework").sum("savemoney")
            .finish()) {
            for (Row row : dataGroupByOff) {
                Long officeId = row.getLong("office");
                // Runtime rows are filtered to the same office ids the DTOs were built from, so the
                // lookup finds the office's single DTO.
                OfficeDTO officeDTO = officeDTOMap.get(officeId).get(0);
                OfficeInfoDO infoDO = officeDTO.getInfo();

                BigDecimal peopleWork = row.getBigDecimal("peoplework");
                BigDecimal saveMoney = row.getBigDecimal("savemoney");

                // save_efficiency
                infoDO.getSaveAllEfficiency().put("value", AmountHelper.getStrPeopleWork(peopleWork, ""));
                // save_economy
                infoDO.getSaveAllEconomy().put("value", AmountHelper.getStrSaveMoney(saveMoney, ""));
            }
        }
    }

    /**
     * 展示员工技能工时、工时费
     *
     * @param officeDTOList 办公室列表dto
     * @param skillRunData 技能工时和节约资金数据
     */
    private static void setEmployeeDetailInfo(List<OfficeDTO> officeDTOList, DataSet skillRunData) {
        Map<Long, List<OfficeDTO>> officeDTOMap = officeDTOList.stream()
            .collect(Collectors.groupingBy(OfficeDTO::getIdLong));

        // Each row holds one employee's sums within one office.
        for (Row row : skillRunData) {
            Long officeId = row.getLong("office");
            Long employeeId = row.getLong("employee");
            OfficeDTO officeDTO = officeDTOMap.get(officeId).get(0);
            List<OfficeEmployeeDO> employeeList = officeDTO.getInfo().getEmployee();
            if (CollectionUtils.isEmpty(employeeList)) {
                continue;
            }

            // Finds the DTO entry for this employee. Rows for employees that were not loaded as
            // active have no entry and are skipped.
            employeeList = employeeList.stream().filter(p -> employeeId.equals(p.getIdLong()))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(employeeList)) {
                continue;
            }

            OfficeEmployeeDO employeeDO = employeeList.get(0);
            BigDecimal peopleWork = row.getBigDecimal("peoplework");
            BigDecimal saveMoney = row.getBigDecimal("savemoney");
            // Overwrites the placeholder text set in setEmployeeBaseInfo, using different resource
            // keys and AmountHelper formatting.
            employeeDO.setSaveEfficiency(String.format(
                ResManager.loadKDString("约节约人效%s", "OfficeDataHelper_6", "fi-fatvs-business", new Object[0]),
                AmountHelper.getStrPeopleWork(peopleWork, "")));
            employeeDO.setSaveEconomy(String.format(
                ResManager.loadKDString("约节约资金%s", "OfficeDataHelper_5", "fi-fatvs-business", new Object[0]),
                AmountHelper.getStrSaveMoney(saveMoney, "")));
        }
    }

    /**
     * 获取办公室最大的展示顺序号
     *
     * @return seqshow
     */
    public static int getMaxSeqShow() {
        // Reads only the top row in descending seqshow order, which is the largest value.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fatvs_office",
            "seqshow", null, "seqshow desc", 1);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // 0 is returned when there is no office.
            return 0;
        }

        return dynamicObjects.get(0).getInt("seqshow");
    }
}
