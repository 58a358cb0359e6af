/*
 * Holds an office's figures for the virtual office page as a serializable bean: each figure is a
 * map holding "name" and "value", and employee lists the office's active employees.
 */
package kd.fi.fatvs.business.office.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OfficeInfoDO implements Serializable {
    private Map<String, Object> unlockSkill;
    private Map<String, Object> saveAllEfficiency;
    private Map<String, Object> saveAllEconomy;
    private List<OfficeEmployeeDO> employee;

    public Map<String, Object> getUnlockSkill() {
        return unlockSkill;
    }

    public void setUnlockSkill(Map<String, Object> unlockSkill) {
        this.unlockSkill = unlockSkill;
    }

    public Map<String, Object> getSaveAllEfficiency() {
        return saveAllEfficiency;
    }

    public void setSaveAllEfficiency(Map<String, Object> saveAllEfficiency) {
        this.saveAllEfficiency = saveAllEfficiency;
    }

    public Map<String, Object> getSaveAllEconomy() {
        return saveAllEconomy;
    }

    public void setSaveAllEconomy(Map<String, Object> saveAllEconomy) {
        this.saveAllEconomy = saveAllEconomy;
    }

    public List<OfficeEmployeeDO> getEmployee() {
        return employee;
    }

    public void setEmployee(List<OfficeEmployeeDO> employee) {
        this.employee = employee;
    }
}
