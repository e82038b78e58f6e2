/*
 * Plain holder for one log row: seven fields with a getter and setter each, and no checks or
 * conversions. Setters store whatever they are given, null included. Unset strings stay null and
 * delay stays 0, so whatever displays a row must cope with null text.
 */
package com.draroro.embeddedwebview;

/**
 * One row of the host's live log, as LogActivity decodes it and LogListAdapter shows it.
 */
public class LogBean {
    private String time;
    private String device;
    private String target;
    private String msg;
    private String state;
    private String mark;
    private int delay;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
