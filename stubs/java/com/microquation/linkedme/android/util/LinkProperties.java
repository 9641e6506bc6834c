// Stand-in for the LinkedME deep-link SDK, written for this project: the parameters of one opened
// link, handed to the app's handling activity as the Parcelable extra "lmLinkProperties".
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Carries one link's data through an Intent: writeToParcel writes the channel, the link, the
 * new-user flag, then the parameter count and each key and value, and CREATOR reads them back in
 * that same order, so the two must change together.
 */
public class LinkProperties implements Parcelable {

    private String channel = "";
    private String lmLink = "";
    private boolean lmNewUser;
    private HashMap<String, String> controlParams = new HashMap<>();

    public LinkProperties() {
    }

    public String getChannel() {
        return channel;
    }

    public LinkProperties setChannel(String channel) {
        this.channel = channel == null ? "" : channel;
        return this;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getLMLink() {
        return lmLink;
    }

    public LinkProperties setLMLink(String link) {
        this.lmLink = link == null ? "" : link;
        return this;
    }

    public boolean isLMNewUser() {
        return lmNewUser;
    }

    public LinkProperties setLMNewUser(boolean newUser) {
        this.lmNewUser = newUser;
        return this;
    }

    @Override
    public String toString() {
        return "LinkProperties{channel=" + channel + ", link=" + lmLink + ", newUser=" + lmNewUser
                + ", controlParams=" + controlParams + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channel);
        dest.writeString(lmLink);
        dest.writeInt(lmNewUser ? 1 : 0);
        dest.writeInt(controlParams.size());
        for (java.util.Map.Entry<String, String> e : controlParams.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
        @Override
        public LinkProperties createFromParcel(Parcel in) {
            LinkProperties p = new LinkProperties();
            p.channel = in.readString();
            p.lmLink = in.readString();
            p.lmNewUser = in.readInt() == 1;
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                p.controlParams.put(in.readString(), in.readString());
            }
            return p;
        }

        @Override
        public LinkProperties[] newArray(int size) {
            return new LinkProperties[size];
        }
    };
}
