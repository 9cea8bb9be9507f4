/*
 * Represents one address-book entry (a name, its phone numbers and emails, and the contact's Uri),
 * tagged with a sequential id and a flag toggled through setFreeFly. The instance initializer
 * takes ids from a static counter. Custom writeObject and readObject methods use one fixed field
 * order and carry the id across, so a restored entry keeps its earlier id.
 */
package com.norviro.freefly881.lib.data.model;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class PhoneBookContact implements Serializable {

    /**
     * Stores the given lists themselves, not copies, so later changes through either reference
     * show up in getNumbers and getEmails.
     */
    public PhoneBookContact(String name, ArrayList<String> numbers, ArrayList<String> emails, Uri contactUri) {
        this.name = name;
        this.numbers = numbers;
        this.phoneContactUri = contactUri;
        this.emails = emails;
    }

    /**
     * Starts at 0 and only ever increments, so ids run 0, 1, 2 in construction order.
     */
    private static int nextItemId = 0;
    private boolean isFreeFly = false;
    private int itemID;
    private String name;
    private ArrayList<String> numbers;
    private ArrayList<String> emails;
    private Uri phoneContactUri;

    {
        // This runs only on construction. Deserialization skips it, so readObject restores itemID.
        itemID = nextItemId++;
    }

    public int getItemId() {
        return itemID;
    }

    public boolean isFreeFly() {
        return isFreeFly;
    }

    public void setFreeFly(boolean isFreeFly) {
        this.isFreeFly = isFreeFly;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: "anna  o'brien-lee" splits into "anna" and "o'brien-lee", which is stripped to
     * "obrienlee", giving "AO". Java's \w covers only ASCII letters, digits and underscore, so
     * "Émile" gives "M". A null name throws NullPointerException.
     */
    public String getAvatarName() {
        String[] words = name.split("\\s+");
        StringBuilder avatar = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i].replaceAll("[^\\w]", "");
            // words made only of symbols (or a leading blank) give no initial
            if (!word.isEmpty()) {
                avatar.append(String.valueOf(word.charAt(0)).toUpperCase());
            }
        }
        return avatar.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public Uri getPhoneContactUri() {
        return phoneContactUri;
    }


    /**
     * This field order is the stream format that readObject follows. A null name or
     * phoneContactUri makes this throw NullPointerException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(isFreeFly);
        out.writeUTF(name);
        out.writeObject(numbers);
        out.writeObject(emails);
        out.writeUTF(phoneContactUri.toString());
        out.writeInt(itemID);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        isFreeFly = in.readBoolean();
        name = in.readUTF();
        numbers = (ArrayList<String>) in.readObject();
        emails = (ArrayList<String>) in.readObject();
        phoneContactUri = Uri.parse(in.readUTF());
        itemID = in.readInt();
    }
}
