package com.alsario.whiteboard.helper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HelperFunctions {
    public static String formatDate2(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The output is
        // a yyyy-MM-dd date in the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        sdf.setTimeZone(java.util.TimeZone.getDefault());
        return sdf.format(date);
    }

    public static Date parseDate2(String dateStr) {
        try {
            // A 10-character string is read as a date only, at local midnight. Any other length
            // must be a full ISO timestamp with milliseconds and an offset such as "Z" or
            // "+02:00".
            if (dateStr.length() == "yyyy-MM-dd".length()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                sdf.setTimeZone(java.util.TimeZone.getDefault());
                return sdf.parse(dateStr);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return sdf.parse(dateStr);
            }
        } catch (Exception e) {
            // A malformed string, a parse failure, or a null dateStr all end here, so callers must
            // handle null.
            return null;
        }
    }

    /**
     * Returns true if the task should be shown to the given userId.
     * Includes: assignedTo contains userId, or userId is an owner and no other user
     * holds a role (not deleted).
     * Tasks from shared boards with dedicated assignees should NOT show to others.
     * @param task The task data map
     * @param userId The user's uid
     * @return true if the task should be shown, false otherwise
     */
    public static boolean isAssignedToMe(Map<String, Object> task, String userId) {
        if (task == null) return false;

        // Exclude deleted tasks
        Object deleted = task.get("deleted");
        // Only a real Boolean true excludes the task. A missing or non-Boolean "deleted" counts as
        // not deleted.
        if (deleted instanceof Boolean && (Boolean) deleted) return false;

        // Include if assignedTo contains userId
        Object assignedTo = task.get("assignedTo");
        // An assignedTo value that is not a List is ignored, and the owner rule still applies.
        if (assignedTo instanceof List) {
            List<?> assignedList = (List<?>) assignedTo;
            if (assignedList.contains(userId)) {
                return true;
            }
        }

        // Include if userId is an owner and the only member
        Object rolesObj = task.get("roles");
        if (rolesObj instanceof Map) {
            Map<?, ?> roles = (Map<?, ?>) rolesObj;
            Object userRole = roles.get(userId);
            if ("owner".equals(userRole)) {
                // Count other users holding any known role
                int otherMemberCount = 0;
                for (Map.Entry<?, ?> entry : roles.entrySet()) {
                    // Other owners count as members. Non-String role values and unrecognised role
                    // names are not counted, so they do not hide the task from a sole owner.
                    if (!userId.equals(entry.getKey()) && entry.getValue() instanceof String) {
                        String role = (String) entry.getValue();
                        if (Arrays.asList("collaborator", "owner", "commenter", "viewer").contains(role)) {
                            otherMemberCount++;
                        }
                    }
                }
                if (otherMemberCount == 0) {
                    // User is the only member, show the task
                    return true;
                }
            }
        }

        // Otherwise, do not show tasks from shared boards where user is not the only member and not assigned
        return false;
    }
}
