package cz.dorvezo.libsoftphone;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * The library's state: its preferences and its list of calls.
 */
public class Instance {
    public static Preferences preferences;

    public static class Calls {
        private static final List<CallEvent> calls = new ArrayList<>();

        /** Puts a new call on the list; the calling engine ends it with {@link CallEvent#end()}. */
        public static void add(CallEvent call) {
            calls.add(call);
        }

        public static int getNonTerminalCount() {
            int count = 0;
            for (CallEvent call : calls) {
                if (!call.isTerminal()) {
                    count++;
                }
            }
            return count;
        }

        public static class Conferences {
            /** @return a copy, so that the calls may be moved while it is looped over */
            public static List<CallEvent> getCalls(String transportId) {
                List<CallEvent> result = new ArrayList<>();
                for (CallEvent call : calls) {
                    if (call.getTransportId().equals(transportId)) {
                        result.add(call);
                    }
                }
                return result;
            }

            /** @return false, leaving the call where it is, when the list holds no such live call */
            public static boolean move(CallEvent call, String transportId) {
                if (!calls.contains(call) || call.isTerminal()) {
                    return false;
                }
                call.setTransportId(transportId);
                return true;
            }
        }
    }
}
