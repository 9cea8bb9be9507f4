/*
 * Response envelope whose result is a bare JSON array of voice mails, each holding the user, date,
 * length and file name as strings; the file name comes from the key "file_name".
 */
package com.norviro.freefly881.lib.data.gson.results;

import com.google.gson.annotations.SerializedName;

public class VoiceMailResult extends GsonResult<VoiceMailResult.VoiceMail[]> {

    public class VoiceMail {
        private String user;
        private String date;
        private String length;
        @SerializedName("file_name")
        private String fileName;

        @Override
        public String toString() {
            return user;
        }

        public String getUser() {
            return user;
        }

        public String getDate() {
            return date;
        }

        public String getLength() {
            return length;
        }

        public String getFileName() {
            return fileName;
        }
    }

}
