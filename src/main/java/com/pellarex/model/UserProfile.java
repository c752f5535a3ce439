/*
 * Holds the user's profile as decoded by Gson; it is also sent back as the body of updateProfile.
 * Most string getters turn null into "", but avatar, avatarUrl, createdAt and schoolId can still
 * return null. The four setters change fields in place before such an update.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    private int id;
    private String username;
    @SerializedName("student_id")    private String studentId;
    private String nickname;
    private String avatar;
    @SerializedName("avatar_url")    private String avatarUrl;
    @SerializedName("school_name")   private String schoolName;
    @SerializedName("school_region") private String schoolRegion;
    /**
     * Integer rather than int, so a missing or null school_id stays null instead of reading as 0.
     */
    @SerializedName("school_id")     private Integer schoolId;
    private String school;
    private String grade;
    @SerializedName("class_name")    private String className;
    private int coins;
    @SerializedName("lucky_points")  private int luckyPoints;
    @SerializedName("created_at")    private String createdAt;

    public int    getId()           { return id; }
    public String getUsername()     { return username != null ? username : ""; }
    public String getStudentId()    { return studentId != null ? studentId : ""; }
    public String getNickname()     { return nickname != null ? nickname : ""; }
    public void   setNickname(String v) { this.nickname = v; }
    public String getAvatar()       { return avatar; }
    public String getAvatarUrl()    { return avatarUrl; }
    public String getSchool()       { return school != null ? school : ""; }
    public void   setSchool(String v)   { this.school = v; }
    /**
     * Prefers a non-empty school_name, then the school field, then "". For example, school_name ""
     * with school "North" gives "North", and both null gives "".
     */
    public String getSchoolName()   { return (schoolName != null && !schoolName.isEmpty()) ? schoolName : (school != null ? school : ""); }
    public String getSchoolRegion() { return schoolRegion != null ? schoolRegion : ""; }
    public Integer getSchoolId()    { return schoolId; }
    public String getGrade()        { return grade != null ? grade : ""; }
    public void   setGrade(String v){ this.grade = v; }
    public String getClassName()    { return className != null ? className : ""; }
    public void   setClassName(String v) { this.className = v; }
    public int    getCoins()        { return coins; }
    public int    getLuckyPoints()  { return luckyPoints; }
    public String getCreatedAt()    { return createdAt; }
}
