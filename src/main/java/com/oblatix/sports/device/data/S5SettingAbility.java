/*
 * Describes one setting's ability as result code, sequence number, tier, param and message id,
 * each tagged with a JsonField name, plus a list of per-option entries and a key given at
 * construction.
 */
package com.oblatix.sports.device.data;

import com.oblatix.sports.common.DonotConfusion;
import com.oblatix.sports.http.JsonField;

public class S5SettingAbility implements DonotConfusion {

    /**
     * Stays -1 until a value is assigned.
     */
    @JsonField(name = "rval")
    public int rval = -1;

    @JsonField(name = "seqnum")
    public long seqnum;

    @JsonField(name = "tier")
    public String tier;

    @JsonField(name = "param")
    public String param;

    @JsonField(name = "msg_id")
    public int msg_id;

    /**
     * Unlike the fields above, this array carries no JsonField tag.
     */
    public ChildAbility[] options;

    /**
     * Only mKey is set here; every other field keeps its default.
     */
    public S5SettingAbility(String key) {
        mKey = key;
    }

    public String mKey;

    /**
     * One option entry: current value, permission, param, option type and allowed option strings.
     */
    public static class ChildAbility {
        @JsonField(name = "current")
        public String current;

        @JsonField(name = "permission")
        public String permission;

        @JsonField(name = "param")
        public String param;

        @JsonField(name = "optionstype")
        public String optionsType;

        @JsonField(name = "options")
        public String[] options;
    }
}
