// Stand-in for the app's REST server (the FreeFly881 back end the app reaches at BASE_URL), written
// for tests and local runs. The voice_mail/* routines: the inbox (mails left by callers, audio by
// URL) and the outbox of scheduled mails, delivered to the target's inbox when their time comes.
package com.norviro.freefly881.stub;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Map;

final class VoiceMailRoutines {
    private final Store s;

    VoiceMailRoutines(Store s) {
        this.s = s;
    }

    void addTo(Map<String, Routine> table) {
        table.put("voice_mail/get_inbox", c -> list(c.user.inbox, false));
        table.put("voice_mail/get", c -> s.url(find(c.user.inbox, c.need("name")).fileName()));
        table.put("voice_mail/remove", c -> {
            VoiceMail m = find(c.user.inbox, c.need("name"));
            c.user.inbox.remove(m);
            s.deleteFile(m.fileName());
            return null;
        });
        table.put("voice_mail/add_scheduled", this::addScheduled);
        table.put("voice_mail/get_outbox", c -> list(c.user.outbox, true));
        table.put("voice_mail/edit_scheduled", this::editScheduled);
        table.put("voice_mail/remove_scheduled", c -> {
            VoiceMail m = find(c.user.outbox, c.need("name"));
            c.user.outbox.remove(m);
            s.deleteFile(m.fileName());
            return null;
        });
    }

    /** Always an array, [] when empty. */
    private static JsonArray list(List<VoiceMail> mails, boolean scheduled) {
        JsonArray a = new JsonArray();
        for (VoiceMail m : mails) a.add(Views.mail(m, scheduled));
        return a;
    }

    private static VoiceMail find(List<VoiceMail> mails, String name) throws ApiError {
        for (VoiceMail m : mails) if (m.fileName().equals(name)) return m;
        throw new ApiError(ApiError.VOICE_MAIL_NOT_FOUND, "Voice mail not found: " + name);
    }

    /** Multipart: input {length, delivery_date, target} and file "voicemail". Answers the stored file name. */
    private Object addScheduled(ApiCall c) throws ApiError {
        Multipart.Part audio = c.files.get("voicemail");
        if (audio == null) throw new ApiError(ApiError.BAD_INPUT, "Missing voicemail file");
        String target = Views.digits(c.need("target"));
        long delivery = Views.parseDate(c.need("delivery_date"));
        int length = c.integer("length", 0);
        String name = s.saveFile("sched", audio.fileName(), "wav", audio.data(), audio.contentType());
        c.user.outbox.add(new VoiceMail(target, System.currentTimeMillis(), delivery, length, name));
        return name;
    }

    /** New delivery date, as yyyy-MM-dd HH:mm:ss (local time) or yyyy-MM-dd'T'HH:mm:ssZ. */
    private Object editScheduled(ApiCall c) throws ApiError {
        VoiceMail m = find(c.user.outbox, c.need("name"));
        long delivery = Views.parseDate(c.need("delivery_date"));
        c.user.outbox.set(c.user.outbox.indexOf(m), new VoiceMail(m.peer(), m.date(), delivery, m.lengthSeconds(), m.fileName()));
        return null;
    }
}
