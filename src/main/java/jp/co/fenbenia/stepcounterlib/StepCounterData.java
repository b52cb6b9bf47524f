/*
 * One day of step totals, serialized by StepCounter. addStep turns the sensor's running total into
 * per-day counts. The day is kept as a java.sql.Date, whose toString gives only year, month and
 * day, so string equality compares calendar days.
 */
package jp.co.fenbenia.stepcounterlib;

import java.io.Serializable;
import java.sql.Date;
import java.util.Calendar;

public class StepCounterData implements Serializable {
    public boolean enabled = false;
    public int last_step = 0;
    public int step = 0;
    public long sensorTimestamp = 0;
    public Date date;
    public int offset = 0;

    public int getLastStep() {
        return last_step;
    }

    public int getStep() {
        return step;
    }
    public long getSensorTimestamp() {
        return sensorTimestamp;
    }

    public String getDate() {
        return date.toString();
    }

    public StepCounterData(java.util.Date date) {
        this.date = new Date(date.getTime());
    }

    public void addStep(float stepCount , long sensorTimestamp) {
        final int value = (int) stepCount;
        int delta_step = value;
        // With no timestamp stored yet, the first reading only sets the baseline, so its delta is
        // 0.
        if (this.sensorTimestamp <= 0){
            this.offset = value;
            this.sensorTimestamp = sensorTimestamp;
        }
        if (this.sensorTimestamp > sensorTimestamp) {
            // センサーが初期化されたと判断
            this.step += value;
        } else {
            // offsetを起点にカウント
            delta_step = value - this.offset;
            // Example: with offset 1000, a reading of 1050 at a later timestamp adds 50; a reading
            // of 30 at an earlier timestamp adds 30.
            this.step += delta_step;
        }

        this.offset = value;
        this.sensorTimestamp = sensorTimestamp;
    }

    public boolean needRotate(java.util.Date date) {
        Date toDay = new Date(date.getTime());
        return !this.date.toString().equals(toDay.toString());
    }

    public void rotateStepData(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);    // 昨日の日付
        Date yesterDay = new Date(calendar.getTime().getTime());
        // Yesterday's total is kept only when the stored day is exactly the day before. After a
        // longer gap, last_step becomes 0.
        if (this.date.toString().equals(yesterDay.toString())) {
            this.last_step = this.step;
        } else {
            this.last_step = 0;
        }
        this.step = 0;
        this.date = new Date(date.getTime());
    }
}
