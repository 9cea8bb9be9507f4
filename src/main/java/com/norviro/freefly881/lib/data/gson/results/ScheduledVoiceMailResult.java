/*
 * Response envelope whose result is a bare JSON array of scheduled voice mails, each with the
 * user, creation date, delivery date, length and file name as strings.
 */
package com.norviro.freefly881.lib.data.gson.results;

import com.google.gson.annotations.SerializedName;

public class ScheduledVoiceMailResult extends GsonResult<ScheduledVoiceMailResult.ScheduledVoiceMail[]> {

    public class ScheduledVoiceMail {
        private String user;
        private String date;
        @SerializedName("delivery_date")
        private String deliveryDate;
        private String length;
        @SerializedName("file_name")
        private String fileName;

        @Override
        public String toString() {
            return user;
        }

        /**
         * Exposes the user field under the name getTarget; toString returns the same value.
         */
        public String getTarget() {
            return user;
        }

        public String getDate() {
            return date;
        }

        public String getDeliveryDate() {
            return deliveryDate;
        }

        public String getLength() {
            return length;
        }

        public String getFileName() {
            return fileName;
        }
    }

}
