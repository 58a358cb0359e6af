/*
 * The figures of one skill for one time window as an extension plugin returns them: the same
 * fields as SkillRunResult.
 */
package kd.sdk.fi.fatvs.extpoint.skill;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;

/**
 * 技能运行数据拉取扩展结果
 */
public class SkillRunExtResult extends SkillRunResult {
}
