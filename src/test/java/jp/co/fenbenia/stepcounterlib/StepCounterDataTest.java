/*
 * Unit tests of StepCounterData's arithmetic, with no Android runtime. They cover the baseline
 * from the first sensor event, how a sensor reset is detected from a lower timestamp, and how
 * rotation to a new day turns today's count into the last step. The last step is kept only when
 * the data is exactly one day old.
 */
package jp.co.fenbenia.stepcounterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class StepCounterDataTest {
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // Moves back whole calendar days and keeps the time of day, so daysAgo(1) falls on the
        // previous date.
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }

    @Test
    public void firstEventSetsTheOffsetAndAResetAddsTheRawValue() {
        StepCounterData data = new StepCounterData(new Date());
        data.addStep(1000, 10);
        assertEquals(0, data.getStep());
        data.addStep(1030, 20);
        assertEquals(30, data.getStep());
        // A lower timestamp means the sensor was reset: its new total is added as it is.
        data.addStep(5, 3);
        assertEquals(35, data.getStep());
        // After the reset the raw 5 becomes the new baseline, so 8 adds only 3: 35 + 3 = 38.
        data.addStep(8, 4);
        assertEquals(38, data.getStep());
    }

    @Test
    public void rotationKeepsLastStepOnlyFromYesterday() {
        StepCounterData data = new StepCounterData(daysAgo(1));
        data.addStep(100, 1);
        data.addStep(150, 2);
        // Same date, so no rotation is needed; any later date needs one.
        assertFalse(data.needRotate(daysAgo(1)));
        assertTrue(data.needRotate(new Date()));
        data.rotateStepData(new Date());
        // Yesterday's 150 - 100 = 50 moves to the last step, and today's count starts again at 0.
        assertEquals(50, data.getLastStep());
        assertEquals(0, data.getStep());

        StepCounterData old = new StepCounterData(daysAgo(2));
        old.addStep(100, 1);
        old.addStep(150, 2);
        old.rotateStepData(new Date());
        // Data two days old is dropped entirely, so the last step is 0 rather than 50.
        assertEquals(0, old.getLastStep());
        assertEquals(0, old.getStep());
    }
}
