package healthconnect;

import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.RecordTypeIdentifier;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.StepsRecordInternal;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the device's Health Connect system service ("healthconnect"), which Robolectric does
 * not publish. It keeps the step records put into it and answers readRecords with the step records
 * whose start lies in the request's time range, a page at a time; every other call answers nothing. The example and
 * the tests publish service() under "healthconnect" before first use, as the device would.
 */
public final class HealthConnectServiceStandIn {
    private final List<StepsRecordInternal> steps = new ArrayList<>();

    /** Puts in a step record, as an app that writes steps to Health Connect would. */
    public void putSteps(Instant start, Instant end, int count, int recordingMethod) {
        StepsRecordInternal record = new StepsRecordInternal().setCount(count);
        record.setStartTime(start.toEpochMilli()).setEndTime(end.toEpochMilli());
        record.setUuid(UUID.randomUUID()).setPackageName("healthconnect.standin")
                .setRecordingMethod(recordingMethod);
        steps.add(record);
    }

    public IHealthConnectService service() {
        return (IHealthConnectService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IHealthConnectService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("readRecords")) {
                        readRecords((ReadRecordsRequestParcel) args[1],
                                (IReadRecordsResponseCallback) args[2]);
                    }
                    return method.getName().equals("toString") ? "HealthConnectServiceStandIn" : null;
                });
    }

    private void readRecords(ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback)
            throws Exception {
        List<RecordInternal<?>> found = new ArrayList<>();
        if (request.getRecordType() == RecordTypeIdentifier.RECORD_TYPE_STEPS) {
            for (StepsRecordInternal record : steps) {
                long start = record.getStartTimeInMillis();
                if (start >= request.getStartTime() && start < request.getEndTime()) {
                    found.add(record);
                }
            }
        }
        // A page holds at most the request's page size; the token of the next page is the index
        // of its first record, and -1 says that no page follows.
        int from = request.getPageToken() == -1 ? 0 : (int) request.getPageToken();
        int to = Math.min(found.size(), from + request.getPageSize());
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(found.subList(from, to)),
                to < found.size() ? to : -1));
    }
}
