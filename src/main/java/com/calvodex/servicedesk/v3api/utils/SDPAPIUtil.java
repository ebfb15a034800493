package com.calvodex.servicedesk.v3api.utils;

import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class SDPAPIUtil {

    /** Logs a file read (download) or written (upload) for a request: who, from where, which file. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String module, String clientIP, boolean isUpload) {
        Logger.getLogger(SDPAPIUtil.class.getName()).info((isUpload ? "File uploaded" : "File downloaded") + " [" + module + "] path=" + requestPath + " file=" + fileName
                + " size=" + fileSize + " dir=" + directory + " user=" + userId + " ip=" + clientIP);
    }

    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
