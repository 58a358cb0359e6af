/*
 * The request of one skill pull: which skill and which time window, with the result seeded for
 * that window. It is sent to the skill's app service as JSON, so it stays a plain bean.
 */
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

/**
 * 技能运行数据拉取上下文
 */
public class SkillRunContext {
    private long skillId;
    private String skillNum;
    private Date startTime;
    private Date endTime;
    private SkillRunResult skillResult;

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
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

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public void setSkillResult(SkillRunResult skillResult) {
        this.skillResult = skillResult;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{skillId=" + skillId + ", skillNum=" + skillNum + ", startTime=" + startTime
            + ", endTime=" + endTime + ", skillResult=" + skillResult + "}";
    }
}
