/*
 * Holds one agents-list row. Text fields are stored as given, with three exceptions: the rating is
 * parsed to a float, with 0 on bad input; languages is kept non-null; and the name can be read raw
 * or Base64-decoded.
 */
package com.zalvavik.fudtime.paymentModule;

import android.util.Base64;

/**
 * One row of the agents list: a department header (type "0") or an agent (type "1"). The name
 * arrives Base64 encoded; the rating arrives as text and is kept as a number.
 */
public class Agents_pojo {
    private String type, msisdn, name, profilePic, onlineStatus, status, deptName, id;
    private String languages = "";
    private float rate;
    /**
     * Both indexes start at -1 and keep that value until a setter gives them another.
     */
    private int countryIdx = -1, genderIdx = -1;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public float getRate() { return rate; }
    /**
     * Parses the text rating, e.g. "4.5" gives 4.5f, while null or text such as "abc" leaves 0
     * instead of throwing.
     */
    public void setRate(String rate) {
        try {
            this.rate = Float.parseFloat(rate);
        } catch (NumberFormatException | NullPointerException e) {
            this.rate = 0;
        }
    }

    public String getMsisdn() { return msisdn; }
    public void setMsisdn(String msisdn) { this.msisdn = msisdn; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Decodes the stored Base64 name as UTF-8. If decoding throws, the raw name is returned, and a
     * null name stays null.
     */
    public String getDecodedName() {
        if (name == null) return null;
        try {
            return new String(Base64.decode(name, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public String getOnlineStatus() { return onlineStatus; }
    public void setOnlineStatus(String onlineStatus) { this.onlineStatus = onlineStatus; }

    public void setStatus(String status) { this.status = status; }

    public int getCountryIdx() { return countryIdx; }
    public void setCountryIdx(int countryIdx) { this.countryIdx = countryIdx; }

    public int getGenderIdx() { return genderIdx; }
    public void setGenderIdx(int genderIdx) { this.genderIdx = genderIdx; }

    public String getLanguages() { return languages; }
    /**
     * Null is stored as an empty string, so getLanguages never returns null.
     */
    public void setLanguages(String languages) { this.languages = languages == null ? "" : languages; }

    public String getDeptName() { return deptName; }
    public void setDeptName(String deptName) { this.deptName = deptName; }

    public void setId(String id) { this.id = id; }
}
