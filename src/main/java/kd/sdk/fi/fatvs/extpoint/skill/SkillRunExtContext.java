/*
 * The request of one skill pull as an extension plugin receives it: the same fields as
 * SkillRunContext, holding a SkillRunExtResult.
 */
package kd.sdk.fi.fatvs.extpoint.skill;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;

/**
 * 技能运行数据拉取扩展上下文
 */
public class SkillRunExtContext extends SkillRunContext {
}
