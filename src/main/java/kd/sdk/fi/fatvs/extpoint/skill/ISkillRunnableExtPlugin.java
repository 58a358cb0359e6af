/*
 * The extension point through which a non-preset skill's runtime figures are pulled from another
 * system. Extension plugins implement it and the platform hands them in.
 */
package kd.sdk.fi.fatvs.extpoint.skill;

import java.util.List;

/**
 * 技能运行数据拉取扩展点
 */
public interface ISkillRunnableExtPlugin {

    /**
     * 拉取一个时间段内的技能运行数据
     *
     * @param context 技能、时间段
     * @return 运行数据，为空时不保存
     */
    List<SkillRunExtResult> pullData(SkillRunExtContext context);
}
