/*
 * Holds a setting reply's result code, sequence number, tier, type and message id, each tagged
 * with a JsonField name.
 */
package com.oblatix.sports.device.data;

import com.oblatix.sports.common.DonotConfusion;
import com.oblatix.sports.http.JsonField;

public class S5SettingRet implements DonotConfusion {

    /**
     * Stays -1 until a value is assigned.
     */
    @JsonField(name = "rval")
    public int rval = -1;

    @JsonField(name = "seqnum")
    public long seqnum;

    @JsonField(name = "tier")
    public String tier;

    @JsonField(name = "type")
    public String type;

    @JsonField(name = "msg_id")
    public int msg_id;

}
