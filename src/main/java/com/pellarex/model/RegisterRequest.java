/*
 * Carries the four registration fields into the JSON body of the register call; the annotation
 * sends studentId under the key student_id.
 */
package com.pellarex.model;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {
    private final String username;
    private final String password;
    private final String nickname;
    @SerializedName("student_id") private final String studentId;

    public RegisterRequest(String username, String password, String nickname, String studentId) {
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.studentId = studentId;
    }
}
