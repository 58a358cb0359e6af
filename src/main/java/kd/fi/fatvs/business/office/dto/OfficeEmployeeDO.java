/*
 * Holds one employee's display data for an office view as a serializable bean with plain getters
 * and setters. The text fields start as empty strings, id starts as null, and star and warn start
 * as false, so unset text reads as empty rather than null.
 */
package kd.fi.fatvs.business.office.dto;

import java.io.Serializable;

public class OfficeEmployeeDO implements Serializable {
    /**
     * Stored as text. getIdLong gives the numeric form and falls back to 0 when id cannot be
     * parsed.
     */
    private String id;
    private String name = "";
    private String position = "";
    private String saveEfficiency = "";
    private String saveEconomy = "";
    private String avatar = "";
    private boolean star;
    private boolean warn;


    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }

    public String getId() {
        return id;
    }

    /**
     * Parses id as a decimal long and returns 0 when id is null, not numeric or out of long range.
     * For example, "42" gives 42 and "abc" gives 0. The result is boxed but never null.
     */
    public Long getIdLong() {
        long rtnId = 0;
        try {
            rtnId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return rtnId;
        }
        return rtnId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSaveEfficiency() {
        return saveEfficiency;
    }

    public void setSaveEfficiency(String saveEfficiency) {
        this.saveEfficiency = saveEfficiency;
    }

    public String getSaveEconomy() {
        return saveEconomy;
    }

    public void setSaveEconomy(String saveEconomy) {
        this.saveEconomy = saveEconomy;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }
}
