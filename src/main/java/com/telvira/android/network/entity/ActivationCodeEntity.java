package com.telvira.android.network.entity;

import com.google.gson.annotations.Expose;

/**
 * An activation code as the activation server reports it; status 1 means the code is valid.
 */
public class ActivationCodeEntity {

    @Expose
    private String code;
    @Expose
    private int status;

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
