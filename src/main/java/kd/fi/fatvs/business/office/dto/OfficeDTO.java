/*
 * Holds one office's display data for the virtual office page as a serializable bean with plain
 * getters and setters. The text fields start as empty strings, so unset text reads as empty rather
 * than null; info holds the office's figures and employees.
 */
package kd.fi.fatvs.business.office.dto;

import java.io.Serializable;

public class OfficeDTO implements Serializable {
    /**
     * Stored as text. getIdLong gives the numeric form and falls back to 0 when id cannot be
     * parsed.
     */
    private String id = "";
    private String name = "";
    private String imgUrl = "";
    private String status = "";
    private OfficeInfoDO info;

    public String getId() {
        return id;
    }

    /**
     * Parses id as a decimal long and returns 0 when id is not numeric or out of long range, as
     * OfficeEmployeeDO does.
     */
    public Long getIdLong() {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0L;
        }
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

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public OfficeInfoDO getInfo() {
        return info;
    }

    public void setInfo(OfficeInfoDO info) {
        this.info = info;
    }
}
