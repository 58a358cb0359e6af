/*
 * The figures of one skill for one time window: how many runs, how many failed, and the value of
 * each skill index keyed by the index number.
 */
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.Map;

/**
 * 技能运行数据拉取结果
 */
public class SkillRunResult {
    /**
     * Number of the skill these figures belong to.
     */
    private String skillNum;
    /**
     * All runs in the window, failures included: pullRuntimeDataList counts totalCount - failCount
     * as successes, so 288 runs with 12 failures give 276.
     */
    private int totalCount;
    private int failCount;
    /**
     * startTime and endTime become the saved record's begintime and endtime.
     */
    private Date startTime;
    private Date endTime;
    private Date date;
    /**
     * Values keyed by skill index number; only keys that are index numbers of the skill get saved,
     * and a null map is saved as an empty one.
     */
    private Map<String, Object> data;

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{skillNum=" + skillNum + ", totalCount=" + totalCount + ", failCount=" + failCount
            + ", startTime=" + startTime + ", endTime=" + endTime + ", date=" + date + ", data=" + data + "}";
    }
}
